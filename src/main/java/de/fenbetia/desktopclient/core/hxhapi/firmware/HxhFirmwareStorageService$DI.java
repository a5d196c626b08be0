package de.fenbetia.desktopclient.core.hxhapi.firmware;

import de.fenbetia.desktopclient.core.hxhapi.HxhApiClient;
import de.fenbetia.desktopclient.core.util.FileUtils;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * avaje-inject generated injection.
 * Wire up instance for HxhFirmwareStorageService.
 */
@Generated("io.avaje.inject.generator")
public final class HxhFirmwareStorageService$DI {

  /**
   * Build and register bean for HxhFirmwareStorageService.
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(HxhFirmwareStorageService.class)) {
      HxhFirmwareStorageService bean = new HxhFirmwareStorageService(
        builder.get(HxhApiClient.class, "!hxhApiClient"),
        builder.get(FileUtils.class, "!fileUtils"));
      builder.register(bean);
    }
  }
}
