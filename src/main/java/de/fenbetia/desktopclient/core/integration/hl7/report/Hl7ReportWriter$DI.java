package de.fenbetia.desktopclient.core.integration.hl7.report;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class Hl7ReportWriter$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(Hl7ReportWriter.class)) {
      final var bean = new Hl7ReportWriter();
      builder.register(bean);
    }
  }
}
