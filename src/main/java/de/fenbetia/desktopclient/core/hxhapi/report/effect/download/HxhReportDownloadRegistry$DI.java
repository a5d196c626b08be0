package de.fenbetia.desktopclient.core.hxhapi.report.effect.download;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Dependency injection for bean: {@link HxhReportDownloadRegistry}
 */
@Generated("io.avaje.inject.generator")
public final class HxhReportDownloadRegistry$DI {

  /**
   * Build and register beans for requested injection scope.
   */
  public static void build(Builder __builder) {
    if (__builder.isBeanAbsent(HxhReportDownloadRegistry.class)) {
      var __bean = new HxhReportDownloadRegistry();
      __builder.register(__bean);
    }
  }

}
