package de.fenbetia.desktopclient.core.integration.hl7.order;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * DI provider for Hl7OrderReader.
 */
@Generated("io.avaje.inject.generator")
public final class Hl7OrderReader$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(Hl7OrderReader.class)) {
      final var bean = new Hl7OrderReader();
      builder.register(bean);
    }
  }
}
