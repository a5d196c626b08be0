package de.fenbetia.desktopclient.ui.application.effect.restart;

import de.fenbetia.desktopclient.ui.application.effect.shutdown.ShutDownManager;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * DI Builder for de.fenbetia.desktopclient.ui.application.effect.restart.ApplicationRestartService
 */
@Generated("io.avaje.inject.generator")
public final class ApplicationRestartService$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ApplicationRestartService.class)) {
      var bean = new ApplicationRestartService(builder.getProvider(ShutDownManager.class));
      builder.register(bean);
    }
  }
}
