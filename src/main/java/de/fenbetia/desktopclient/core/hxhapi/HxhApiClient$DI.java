package de.fenbetia.desktopclient.core.hxhapi;

import de.fenbetia.commons.azure.upload.AzResumableBlobUploader;
import de.fenbetia.desktopclient.core.util.http.HttpClientFacade;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * avaje-inject generated.
 * Registers HxhApiClient into the avaje-inject BeanScope.
 */
@Generated("io.avaje.inject.generator")
public final class HxhApiClient$DI {

    public static void build(Builder builder) {
      if (builder.isBeanAbsent(HxhApiClient.class)) {
        final var bean = new HxhApiClient(builder.get(HttpClientFacade.class, "!httpClient"), builder.get(AzResumableBlobUploader.class, "!blobUploader"));
        builder.register(bean);
      }
    }

}
