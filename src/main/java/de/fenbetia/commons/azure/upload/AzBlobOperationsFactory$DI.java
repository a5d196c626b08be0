package de.fenbetia.commons.azure.upload;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class AzBlobOperationsFactory$DI {

  /** Registers "AzBlobOperationsFactory" from "de.fenbetia.commons.azure.upload.AzBlobOperationsFactory" */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(AzBlobOperationsFactory.class, IBlobOperationsFactory.class)) {
      final var bean = new AzBlobOperationsFactory();
      builder.register(bean);
    }
  }
}
