package de.fenbetia.desktopclient.ui.application.effect.shutdown;

import de.fenbetia.desktopclient.configuration.WorkspaceSettingsStore;
import de.fenbetia.desktopclient.ui.application.ApplicationController;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * DI Builder for de.fenbetia.desktopclient.ui.application.effect.shutdown.WorkspaceSettingsShutdownTask
 */
@Generated("io.avaje.inject.generator")
public final class WorkspaceSettingsShutdownTask$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(WorkspaceSettingsShutdownTask.class, GracefulShutdownTask.class)) {
      var bean = new WorkspaceSettingsShutdownTask(builder.get(ApplicationController.class, "!applicationController"),
        builder.get(WorkspaceSettingsStore.class, "!workspaceSettingsStore"));
      builder.register(bean);
    }
  }
}
