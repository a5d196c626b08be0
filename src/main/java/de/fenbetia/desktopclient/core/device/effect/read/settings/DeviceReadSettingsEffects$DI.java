package de.fenbetia.desktopclient.core.device.effect.read.settings;

import de.fenbetia.desktopclient.core.device.manager.DeviceManager;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class DeviceReadSettingsEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(DeviceReadSettingsEffects.class, EffectCreator.class)) {
      DeviceReadSettingsEffects bean = new DeviceReadSettingsEffects(
        builder.get(Store.class, "!store"),
        builder.get(DeviceManager.class, "!deviceManager")
      );
      DeviceReadSettingsEffects $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
