package de.fenbetia.desktopclient.core.hxhapi.effect.connect;

import de.fenbetia.desktopclient.core.hxhapi.HxhApiClient;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class HxhConnectionEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(HxhConnectionEffects.class, EffectCreator.class)) {
      var bean = new HxhConnectionEffects(builder.get(Store.class, "!store"),builder.get(HxhApiClient.class, "!apiClient"));
      var registeredBean = builder.register(bean);
      builder.addPostConstruct(registeredBean::setup);
    }
  }
}
