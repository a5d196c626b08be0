package de.fenbetia.desktopclient.core.entity;

import de.fenbetia.desktopclient.model.job.Job;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

/**
 * Component: de.fenbetia.desktopclient.core.entity.JobMerger
 */
@Generated("io.avaje.inject.generator")
public final class JobMerger$DI {

  public static final Type TYPE_EntityMergerJob = new GenericType<EntityMerger<Job>>(){}.type();

  public static void build(Builder builder) {

    if (builder.isBeanAbsent(JobMerger.class, TYPE_EntityMergerJob, EntityMerger.class)) {
      final JobMerger bean = new JobMerger();
      builder.register(bean);
    }
  }

}
