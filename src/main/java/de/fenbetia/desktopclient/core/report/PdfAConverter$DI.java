package de.fenbetia.desktopclient.core.report;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Dependency injection builder for PdfAConverter.
 */
@Generated("io.avaje.inject.generator")
public final class PdfAConverter$DI {

  /**
   * Build and register all beans.
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(PdfAConverter.class)) {
      PdfAConverter bean = new PdfAConverter();
      builder.register(bean);
    }
  }
}
