package de.fenbetia.desktopclient.ui.systemtray;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Bean Module for Injection.
 * <p>
 */
@Generated("io.avaje.inject.generator")
public final class ImageSupport$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ImageSupport.class)) {
      final var bean_ImageSupport_ = new ImageSupport();
      builder.register(bean_ImageSupport_);
    }
  }
}
