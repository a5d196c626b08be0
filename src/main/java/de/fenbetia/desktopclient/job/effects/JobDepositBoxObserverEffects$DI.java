package de.fenbetia.desktopclient.job.effects;

import de.fenbetia.depositbox.DepositEventObserver;
import de.fenbetia.desktopclient.core.entity.conflict.ConflictResolutionService;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

/**
 * @generated
 */
@Generated("io.avaje.inject.generator")
public final class JobDepositBoxObserverEffects$DI {

  public static final Type TYPE_DepositEventObserverJob = new GenericType<DepositEventObserver<Job>>(){}.type();

  /**
   * Build method for JobDepositBoxObserverEffects / <code>@Component</code>, not conditional on anything.
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(JobDepositBoxObserverEffects.class, EffectCreator.class, TYPE_DepositEventObserverJob, DepositEventObserver.class)) {
      JobDepositBoxObserverEffects bean = new JobDepositBoxObserverEffects(
          builder.get(Store.class, "!store")
          ,builder.get(ConflictResolutionService.class, "!conflictResolutionService")
        );
      JobDepositBoxObserverEffects $bean = (JobDepositBoxObserverEffects) builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }

}
