package de.fenbetia.desktopclient.core.util.exception;

import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class ExceptionEffects$DI {

  public static void build(Builder builder) {
    // runtime dependency checks
    if (builder.isBeanAbsent(ExceptionEffects.class, EffectCreator.class)) {
      final var bean = new ExceptionEffects(builder.get(Store.class, "!store"));
      final var $bean = builder.register(bean);

      builder.addPostConstruct($bean::setup);
    }
  }
}
