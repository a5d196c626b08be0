package de.fenbetia.desktopclient.core.integration.hl7;

import de.fenbetia.desktopclient.job.IJobValidator;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * DI provider for Hl7JobValidator.
 */
@Generated("io.avaje.inject.generator")
public final class Hl7JobValidator$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(Hl7JobValidator.class, IJobValidator.class)) {
      final var bean = new Hl7JobValidator();
      builder.register(bean);
    }
  }
}
