package de.fenbetia.desktopclient.core.report.effect.decorate;

import de.fenbetia.desktopclient.core.report.PdfAConverter;
import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class EcgReportDecorator$DI {
  
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(EcgReportDecorator.class)) {
      EcgReportDecorator bean  = new EcgReportDecorator(
        builder.get(PdfAConverter.class, "!pdfAConverter"),
        builder.get(ApplicationPropertiesProvider.class, "!applicationPropertiesProvider")
      );
      builder.register(bean);
    }
  }
  
}
