package de.fenbetia.desktopclient.job;

import de.fenbetia.rx.store.Feature;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

/**
 * Bean Builder for {@link JobIssueFeature}.
 */
@Generated("io.avaje.inject.generator")
public final class JobIssueFeature$DI {

  public static final Type TYPE_FeatureJobIssueState =
    new GenericType<Feature<JobIssueState>>() {}.type();

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(JobIssueFeature.class, TYPE_FeatureJobIssueState, Feature.class)) {
      var bean = new JobIssueFeature();
      builder.register(bean);
    }
  }
}
