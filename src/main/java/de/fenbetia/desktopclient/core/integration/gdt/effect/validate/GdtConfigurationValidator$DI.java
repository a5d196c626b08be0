package de.fenbetia.desktopclient.core.integration.gdt.effect.validate;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Dependency injection builder for GdtConfigurationValidator.
 */
@Generated("io.avaje.inject.generator")
public final class GdtConfigurationValidator$DI {

  /**
   * Build and (maybe) register beans with the builder.
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(GdtConfigurationValidator.class)) {
      final var bean = new GdtConfigurationValidator();
      builder.register(bean);
    }
  }
}
