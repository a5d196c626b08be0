package de.fenbetia.desktopclient.core.integration.hl7.report.effect.export;

import de.fenbetia.desktopclient.core.integration.hl7.report.Hl7ReportAssembler;
import de.fenbetia.desktopclient.core.integration.hl7.report.Hl7ReportWriter;
import de.fenbetia.desktopclient.core.integration.hl7.transport.Hl7TransportFactory;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class Hl7ExportEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(Hl7ExportEffects.class, EffectCreator.class)) {
      Hl7ExportEffects bean = new Hl7ExportEffects(builder.get(Store.class, "!store"), builder.get(Hl7ReportAssembler.class, "!hl7ReportAssembler"), builder.get(Hl7ReportWriter.class, "!hl7ReportWriter"), builder.get(Hl7TransportFactory.class, "!hl7TransportFactory"));
      final Hl7ExportEffects $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
