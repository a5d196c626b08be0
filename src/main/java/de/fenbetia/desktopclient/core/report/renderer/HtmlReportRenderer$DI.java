package de.fenbetia.desktopclient.core.report.renderer;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class HtmlReportRenderer$DI {
  
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(HtmlReportRenderer.class, ReportRenderer.class)) {
      HtmlReportRenderer bean  = new HtmlReportRenderer();
      builder.register(bean);
    }
  }
  
}
