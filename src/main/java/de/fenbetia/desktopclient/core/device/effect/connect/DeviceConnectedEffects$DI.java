package de.fenbetia.desktopclient.core.device.effect.connect;

import de.fenbetia.desktopclient.ui.application.ApplicationController;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class DeviceConnectedEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(DeviceConnectedEffects.class, EffectCreator.class)) {
      DeviceConnectedEffects bean = new DeviceConnectedEffects(
        builder.get(Store.class, "!store"),
        builder.get(ApplicationController.class, "!applicationController"));
      DeviceConnectedEffects $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
