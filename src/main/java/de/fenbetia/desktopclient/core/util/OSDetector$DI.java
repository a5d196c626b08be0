package de.fenbetia.desktopclient.core.util;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * DI Builder for de.fenbetia.desktopclient.core.util.OSDetector
 */
@Generated("io.avaje.inject.generator")
public final class OSDetector$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(OSDetector.class)) {
      final var bean = new OSDetector();
      builder.register(bean);
    }
  }
}
