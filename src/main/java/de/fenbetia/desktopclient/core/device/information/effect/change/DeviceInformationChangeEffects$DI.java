package de.fenbetia.desktopclient.core.device.information.effect.change;

import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class DeviceInformationChangeEffects$DI {

  public static void build(final Builder builder) {
    if (builder.isBeanAbsent(DeviceInformationChangeEffects.class, EffectCreator.class)) {
        final DeviceInformationChangeEffects bean = new DeviceInformationChangeEffects(builder.get(Store.class, "!store"));
        final DeviceInformationChangeEffects registeredBean = builder.register(bean);
        builder.addPostConstruct(registeredBean::setup);
    }
  }
}
