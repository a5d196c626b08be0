package de.fenbetia.desktopclient.core.device.manager.effect.start;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * DI provider for {@link de.fenbetia.desktopclient.core.device.manager.effect.start.DeviceManagerStartEffects}.
 */
@Generated("io.avaje.inject.generator")
public final class DeviceManagerStartEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(de.fenbetia.desktopclient.core.device.manager.effect.start.DeviceManagerStartEffects.class, de.fenbetia.rx.effects.EffectCreator.class)) {
      var bean = new de.fenbetia.desktopclient.core.device.manager.effect.start.DeviceManagerStartEffects(
        builder.get(de.fenbetia.rx.store.Store.class, "!store"),
        builder.get(de.fenbetia.desktopclient.core.device.manager.DeviceManager.class, "!deviceManager")
      );
      var $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
