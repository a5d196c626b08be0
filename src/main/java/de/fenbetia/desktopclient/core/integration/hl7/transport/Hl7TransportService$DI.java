package de.fenbetia.desktopclient.core.integration.hl7.transport;

import de.fenbetia.desktopclient.ui.application.effect.shutdown.GracefulShutdownTask;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * BeanBuilder for Hl7TransportService - bean registered with GracefulShutdownTask API
 */
@Generated("io.avaje.inject.generator")
public final class Hl7TransportService$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(Hl7TransportService.class, GracefulShutdownTask.class)) {
      var bean = new Hl7TransportService(builder.get(Hl7TransportFactory.class, "!hl7TransportFactory"));
      builder.register(bean);
    }
  }
}
