package de.fenbetia.desktopclient.job.effects;

import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class JobDepositBoxInitializationEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(JobDepositBoxInitializationEffects.class, EffectCreator.class)) {
      JobDepositBoxInitializationEffects bean = new JobDepositBoxInitializationEffects(
        builder.get(Store.class, "!store"),
        builder.get(JobRepository.class, "!jobRepository")
      );
      JobDepositBoxInitializationEffects $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
