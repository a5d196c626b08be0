package de.fenbetia.desktopclient.core.settings;

import de.fenbetia.rx.store.Feature;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

/**
 *
 * Do not modify, this file is generated
 *
 */
@Generated("io.avaje.inject.generator")
public final class SettingsFeature$DI {

  public static final Type TYPE_FeatureSettingsState = new GenericType<Feature<SettingsState>>() {}.type();

  /**
   * The main entry point for transforming SettingsFeature and Settings on @Component, @Value, @View and @Configuration
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent("Settings", SettingsFeature.class, TYPE_FeatureSettingsState, Feature.class)) {
      var bean = new SettingsFeature();
      builder.register(bean);
    }
  }

}
