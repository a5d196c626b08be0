package de.fenbetia.desktopclient.configuration;

import de.fenbetia.rx.store.Feature;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

/**
 * Bean Builder for {@link WorkspaceSettingsFeature}.
 */
@Generated("io.avaje.inject.generator")
public final class WorkspaceSettingsFeature$DI {

  public static final Type TYPE_FeatureWorkspaceSettingsState =
    new GenericType<Feature<WorkspaceSettingsState>>() {}.type();

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(WorkspaceSettingsFeature.class, TYPE_FeatureWorkspaceSettingsState, Feature.class)) {
      var bean = new WorkspaceSettingsFeature();
      builder.register(bean);
    }
  }
}
