package de.fenbetia.desktopclient.core.report.renderer;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class PdfReportRenderer$DI {
  
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(PdfReportRenderer.class, ReportRenderer.class)) {
      PdfReportRenderer bean  = new PdfReportRenderer(
        builder.get(HtmlReportRenderer.class, "!htmlRenderer")
      );
      builder.register(bean);
    }
  }
  
}
