package de.fenbetia.desktopclient.core.device.effect.prepare;

import de.fenbetia.desktopclient.core.device.manager.DeviceManager;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class DevicePrepareEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(DevicePrepareEffects.class, EffectCreator.class)) {
      final var bean = new DevicePrepareEffects(
          builder.get(Store.class, "!store"),
          builder.get(DeviceManager.class, "!deviceManager")
      );
      final var $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
