package de.fenbetia.desktopclient.core.hxhapi.firmware.effect;

import de.fenbetia.desktopclient.core.hxhapi.HxhApiClient;
import de.fenbetia.desktopclient.core.hxhapi.firmware.HxhFirmwareStorageService;
import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.ui.util.effect.open.link.DesktopUtil;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * avaje-inject generated injection.
 * Provide the {@link de.fenbetia.desktopclient.core.hxhapi.firmware.effect.HxhFirmwareEffects} instance.
 */
@Generated("io.avaje.inject.generator")
public final class HxhFirmwareEffects$DI {

  /**
   * Build and register bean for HxhFirmwareEffects
   * plus its post construct lifecycle method.
   */
  public static void build(Builder builder) {

    if (builder.isBeanAbsent(HxhFirmwareEffects.class, EffectCreator.class)) {
      HxhFirmwareEffects bean = new HxhFirmwareEffects(
        builder.get(Store.class, "!store"),
        builder.get(HxhApiClient.class, "!hxhApiClient"),
        builder.get(HxhFirmwareStorageService.class, "!storageService"),
        builder.get(ApplicationPropertiesProvider.class, "!propertiesProvider"),
        builder.get(DesktopUtil.class, "!desktopUtil"));
      HxhFirmwareEffects $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
