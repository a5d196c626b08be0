package de.fenbetia.desktopclient.configuration.effects;

import de.fenbetia.desktopclient.configuration.WorkspaceSettingsStore;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class WorkspaceSettingsEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(WorkspaceSettingsEffects.class, EffectCreator.class)) {
      WorkspaceSettingsEffects bean = new WorkspaceSettingsEffects(
          builder.get(Store.class, "!store"),
          builder.get(WorkspaceSettingsStore.class, "!workspaceSettingsStore")
      );
      WorkspaceSettingsEffects $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
