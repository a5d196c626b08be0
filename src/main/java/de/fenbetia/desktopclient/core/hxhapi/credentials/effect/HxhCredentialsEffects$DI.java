package de.fenbetia.desktopclient.core.hxhapi.credentials.effect;

import de.fenbetia.desktopclient.configuration.ClientConfigurationRepository;
import de.fenbetia.desktopclient.core.hxhapi.credentials.HxhKeyProvider;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class HxhCredentialsEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(HxhCredentialsEffects.class, EffectCreator.class)) {
      var bean = new HxhCredentialsEffects(builder.get(Store.class, "!store"),builder.get(HxhKeyProvider.class, "!keyProvider"),builder.get(ClientConfigurationRepository.class, "!repository"));
      var registeredBean = builder.register(bean);
      builder.addPostConstruct(registeredBean::setup);
    }
  }
}
