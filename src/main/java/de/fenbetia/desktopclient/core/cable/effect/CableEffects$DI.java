package de.fenbetia.desktopclient.core.cable.effect;

import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Dependency Injection builder for CableEffects.
 * <p>
 * This class provides the DI configuration metadata for type CableEffects.
 */
@Generated("io.avaje.inject.generator")
public final class CableEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(CableEffects.class, EffectCreator.class)) {
      var element = new CableEffects(
        builder.get(Store.class, "!store")
      );
      var element$ = builder.register(element);
      builder.addPostConstruct(element$::setup);
    }
  }
}
