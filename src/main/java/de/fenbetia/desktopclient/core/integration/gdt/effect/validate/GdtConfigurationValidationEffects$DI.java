package de.fenbetia.desktopclient.core.integration.gdt.effect.validate;

import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Dependency injection builder for GdtConfigurationValidationEffects.
 */
@Generated("io.avaje.inject.generator")
public final class GdtConfigurationValidationEffects$DI {

  /**
   * Build and (maybe) register beans with the builder.
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(GdtConfigurationValidationEffects.class, EffectCreator.class)) {
      final var bean = new GdtConfigurationValidationEffects(
        builder.get(Store.class, "!store"),
        builder.get(GdtConfigurationValidator.class, "!gdtConfigurationValidator"));
      final var $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
