package de.fenbetia.desktopclient.configuration;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Builder for <i>WorkspaceSettingsStore</i> (de.fenbetia.desktopclient.configuration.WorkspaceSettingsStore).
 */
@Generated("io.avaje.inject.generator")
public final class WorkspaceSettingsStore$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(de.fenbetia.desktopclient.configuration.WorkspaceSettingsStore.class)) {
      WorkspaceSettingsStore bean = new WorkspaceSettingsStore(builder.list(WorkspaceMigrator.class));
      builder.register(bean);
    }
  }
}
