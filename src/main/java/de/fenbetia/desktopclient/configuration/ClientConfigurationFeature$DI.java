package de.fenbetia.desktopclient.configuration;

import de.fenbetia.rx.store.Feature;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

/**
 * Bean Builder for {@link ClientConfigurationFeature}.
 */
@Generated("io.avaje.inject.generator")
public final class ClientConfigurationFeature$DI {

  public static final Type TYPE_FeatureClientConfigurationState =
    new GenericType<Feature<ClientConfigurationState>>() {}.type();

  public static void build(Builder builder) {
    if (builder.isBeanAbsent("ClientConfiguration", ClientConfigurationFeature.class, TYPE_FeatureClientConfigurationState, Feature.class)) {
      var bean = new ClientConfigurationFeature();
      builder.register(bean);
    }
  }
}
