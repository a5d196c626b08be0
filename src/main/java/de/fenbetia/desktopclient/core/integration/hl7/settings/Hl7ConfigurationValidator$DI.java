package de.fenbetia.desktopclient.core.integration.hl7.settings;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Dependency injection support for de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7ConfigurationValidator.
 *
 */
@Generated(value = "io.avaje.inject.generator")
public final class Hl7ConfigurationValidator$DI {

  /**
   * Build and register the beans in the context for Hl7ConfigurationValidator.
      * @param builder Builder being built
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(Hl7ConfigurationValidator.class)) {
      var bean = new Hl7ConfigurationValidator();
      builder.register(bean);
    }
  }

}
