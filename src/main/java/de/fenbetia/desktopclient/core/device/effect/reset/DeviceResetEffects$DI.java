package de.fenbetia.desktopclient.core.device.effect.reset;

import de.fenbetia.desktopclient.core.device.manager.DeviceManager;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class DeviceResetEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(DeviceResetEffects.class, EffectCreator.class)) {
      DeviceResetEffects bean = new DeviceResetEffects(
        builder.get(Store.class, "!store"),
        builder.get(DeviceManager.class, "!deviceManager")
      );
      DeviceResetEffects $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
