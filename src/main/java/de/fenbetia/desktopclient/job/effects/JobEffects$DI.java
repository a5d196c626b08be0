package de.fenbetia.desktopclient.job.effects;

import de.fenbetia.desktopclient.core.entity.JobMerger;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class JobEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(JobEffects.class, EffectCreator.class)) {
      JobEffects bean = new de.fenbetia.desktopclient.job.effects.JobEffects(
        builder.get(Store.class, "!store"),
        builder.get(JobRepository.class, "!jobRepository"),
        builder.get(JobMerger.class, "!jobMerger"),
        builder.get(JobWorkflowEffects.class, "!jobWorkflowEffects")
      );
      JobEffects $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
