package de.fenbetia.desktopclient.configuration;

import de.fenbetia.rx.store.Feature;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

/**
 * Bean Builder for {@link InstallationConfigurationFeature}.
 */
@Generated("io.avaje.inject.generator")
public final class InstallationConfigurationFeature$DI {

  public static final Type TYPE_FeatureInstallationConfigurationState =
    new GenericType<Feature<InstallationConfigurationState>>() {}.type();

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(InstallationConfigurationFeature.class, TYPE_FeatureInstallationConfigurationState, Feature.class)) {
      var bean = new InstallationConfigurationFeature();
      builder.register(bean);
    }
  }
}
