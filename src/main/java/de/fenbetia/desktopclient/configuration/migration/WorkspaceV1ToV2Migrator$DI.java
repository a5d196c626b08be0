package de.fenbetia.desktopclient.configuration.migration;

import de.fenbetia.desktopclient.configuration.WorkspaceMigrator;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class WorkspaceV1ToV2Migrator$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(WorkspaceV1ToV2Migrator.class, WorkspaceMigrator.class)) {
      WorkspaceV1ToV2Migrator bean = new WorkspaceV1ToV2Migrator();
      builder.register(bean);
    }
  }

}
