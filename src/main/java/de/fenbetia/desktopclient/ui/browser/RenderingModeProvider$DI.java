package de.fenbetia.desktopclient.ui.browser;

import com.teamdev.jxbrowser.engine.RenderingMode;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class RenderingModeProvider$DI {

  /**
   * Add the default bean RenderingModeProvider.
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(RenderingModeProvider.class, RenderingMode.class)) {
      final var bean = new RenderingModeProvider();
      builder.register(bean);
    }
  }
}
