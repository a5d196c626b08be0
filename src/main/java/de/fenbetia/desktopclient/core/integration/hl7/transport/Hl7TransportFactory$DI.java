package de.fenbetia.desktopclient.core.integration.hl7.transport;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class Hl7TransportFactory$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(Hl7TransportFactory.class)) {
      var bean = new Hl7TransportFactory(builder.list(Hl7TransportProvider.class));
      builder.register(bean);
    }
  }
}
