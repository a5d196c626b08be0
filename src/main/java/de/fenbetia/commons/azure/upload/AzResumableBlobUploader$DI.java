package de.fenbetia.commons.azure.upload;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class AzResumableBlobUploader$DI {

  /** Registers "AzResumableBlobUploader" from "de.fenbetia.commons.azure.upload.AzResumableBlobUploader" */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(AzResumableBlobUploader.class)) {
      final var bean = new AzResumableBlobUploader(
        builder.get(IBlobOperationsFactory.class, "!blobOperationsFactory")
      );
      builder.register(bean);
    }
  }
}
