package de.fenbetia.desktopclient.core.cable;

import de.fenbetia.rx.store.Feature;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class CableFeature$DI {

  public static final Type TYPE_FeatureCableState = new GenericType<Feature<CableState>>(){}.type();

  /**
   * Build the scoped bean Feature&lt;CableState&gt;(Cable)
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent("Cable", CableFeature.class, TYPE_FeatureCableState, Feature.class)) {
      final var bean = new CableFeature();
      builder.register(bean);
    }
  }
}
