package de.fenbetia.desktopclient.job;

import de.fenbetia.rx.store.Feature;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class JobFeature$DI  {

  /** Avaje Generics type literal: {@code new GenericType<Feature<JobState>>() {}.type();} */
  static public final Type TYPE_FeatureJobState =
    new GenericType<Feature<JobState>>() {}.type();


  static public  void build(Builder builder) {
    if (builder.isBeanAbsent("Job",  JobFeature.class, TYPE_FeatureJobState, Feature.class)) {
      JobFeature bean = new JobFeature();
      builder.register(bean);
    }
  }
}
