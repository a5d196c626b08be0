package de.fenbetia.desktopclient.job;

import de.fenbetia.depositbox.AbstractDepositBoxRepository;
import de.fenbetia.depositbox.CrudRepository;
import de.fenbetia.depositbox.DepositConverterFactory;
import de.fenbetia.desktopclient.configuration.validation.PersistencePathValidator;
import de.fenbetia.desktopclient.core.entity.conflict.ConflictResolutionService;
import de.fenbetia.desktopclient.job.effects.JobDepositBoxObserverEffects;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.GracefulShutdownTask;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

/**
 * Generated
 */
@Generated("io.avaje.inject.generator")
public final class JobRepository$DI {

  public static final Type TYPE_AbstractDepositBoxRepositoryJob = new GenericType<AbstractDepositBoxRepository<Job>>() {}.type();

  public static void build(Builder builder) {
      if (builder.isBeanAbsent(JobRepository.class, TYPE_AbstractDepositBoxRepositoryJob, AbstractDepositBoxRepository.class, PersistencePathValidator.class, GracefulShutdownTask.class, CrudRepository.class)) {
        final var bean = new JobRepository(
            builder.get(JobDepositBoxObserverEffects.class, "!eventObserver"),
            builder.get(ConflictResolutionService.class, "!conflictResolutionService"),
            builder.get(DepositConverterFactory.class, "!converterFactory")
        );
        builder.register(bean);
      }
  }
}
