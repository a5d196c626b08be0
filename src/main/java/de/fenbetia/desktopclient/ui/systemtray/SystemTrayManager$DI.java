package de.fenbetia.desktopclient.ui.systemtray;

import de.fenbetia.desktopclient.core.util.OSDetector;
import de.fenbetia.desktopclient.ui.application.ApplicationController;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.ShutDownManager;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Bean Module for Injection.
 * <p>
 */
@Generated("io.avaje.inject.generator")
public final class SystemTrayManager$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(SystemTrayManager.class)) {
      final var bean_SystemTrayManager_ = new SystemTrayManager(
        builder.get(ShutDownManager.class, "!shutDownManager"),
        builder.get(ImageSupport.class, "!imageSupport"),
        builder.get(OSDetector.class, "!osDetector"),
        builder.get(ApplicationController.class, "!applicationController")
      );
      builder.register(bean_SystemTrayManager_);
    }
  }
}
