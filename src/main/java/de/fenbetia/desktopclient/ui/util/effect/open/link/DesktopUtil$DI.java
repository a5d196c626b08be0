package de.fenbetia.desktopclient.ui.util.effect.open.link;

import de.fenbetia.desktopclient.ui.application.ApplicationController;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Dependency injection builder for {@link DesktopUtil}.
 */
@Generated("io.avaje.inject.generator")
public final class DesktopUtil$DI {

  /**
   * Add dependencies to the builder.
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(DesktopUtil.class)) {
      final var bean = new DesktopUtil(
          builder.get(ApplicationController.class, "!applicationController")
        );
      builder.register(bean);
    }
  }
}
