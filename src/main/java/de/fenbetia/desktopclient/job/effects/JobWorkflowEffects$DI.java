package de.fenbetia.desktopclient.job.effects;

import de.fenbetia.desktopclient.core.workflow.engine.WorkflowEngine;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class JobWorkflowEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(JobWorkflowEffects.class, EffectCreator.class)) {
      JobWorkflowEffects bean = new JobWorkflowEffects(
        builder.get(Store.class, "!store"),
        builder.get(WorkflowEngine.class, "!workflowEngine"),
        builder.get(JobRepository.class, "!jobRepository")
      );
      JobWorkflowEffects $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
