package de.fenbetia.desktopclient.core.integration.hl7.settings.effect.validate;

import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7ConfigurationValidator;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Dependency injection builder for Hl7ConfigurationValidationEffects.
 */
@Generated("io.avaje.inject.generator")
public final class Hl7ConfigurationValidationEffects$DI {

  /**
   * Build and (maybe) register beans with the builder.
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(Hl7ConfigurationValidationEffects.class, EffectCreator.class)) {
      final var bean = new Hl7ConfigurationValidationEffects(
        builder.get(Store.class, "!store"),
        builder.get(Hl7ConfigurationValidator.class, "!hl7ConfigurationValidator"));
      final var $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
