package de.fenbetia.desktopclient.ui.application.effect.shutdown;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * DI Builder for de.fenbetia.desktopclient.ui.application.effect.shutdown.ShutDownManager
 */
@Generated("io.avaje.inject.generator")
public final class ShutDownManager$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ShutDownManager.class)) {
      var bean = new ShutDownManager(builder.list(GracefulShutdownTask.class));
      builder.register(bean);
    }
  }
}
