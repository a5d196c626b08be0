package de.fenbetia.desktopclient.core.integration.hl7.order;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * DI provider for Hl7JobAssembler.
 */
@Generated("io.avaje.inject.generator")
public final class Hl7JobAssembler$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(Hl7JobAssembler.class)) {
      final var bean = new Hl7JobAssembler();
      builder.register(bean);
    }
  }
}
