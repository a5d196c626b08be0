package de.fenbetia.desktopclient.core.device.effect.check.ready;

import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class DeviceReadyCheckEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(DeviceReadyCheckEffects.class, EffectCreator.class)) {
      DeviceReadyCheckEffects bean = new DeviceReadyCheckEffects(
        builder.get(Store.class, "!store"));
      DeviceReadyCheckEffects $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
