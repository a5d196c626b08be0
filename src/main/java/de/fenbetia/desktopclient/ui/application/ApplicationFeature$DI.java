package de.fenbetia.desktopclient.ui.application;

import de.fenbetia.rx.store.Feature;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

/**
 * Builder for bean ApplicationFeature
 */
@Generated("io.avaje.inject.generator")
public final class ApplicationFeature$DI {

  public static final Type TYPE_FeatureApplicationState = new GenericType<Feature<ApplicationState>>(){}.type();

  public static void build(Builder builder) {
    if (builder.isBeanAbsent("Application", ApplicationFeature.class, TYPE_FeatureApplicationState, Feature.class)) {
      var bean = new ApplicationFeature();
      builder.register(bean);
    }
  }
}
