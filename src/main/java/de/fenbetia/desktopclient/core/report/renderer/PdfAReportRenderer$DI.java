package de.fenbetia.desktopclient.core.report.renderer;

import de.fenbetia.desktopclient.core.report.PdfAConverter;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class PdfAReportRenderer$DI {
  
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(PdfAReportRenderer.class, ReportRenderer.class)) {
      PdfAReportRenderer bean  = new PdfAReportRenderer(
        builder.get(PdfReportRenderer.class, "!pdfRenderer"),
        builder.get(PdfAConverter.class, "!pdfAConverter")
      );
      builder.register(bean);
    }
  }
  
}
