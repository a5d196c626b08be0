package de.fenbetia.desktopclient.job.effects;

import de.fenbetia.desktopclient.job.IJobValidator;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class JobValidationEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(JobValidationEffects.class, EffectCreator.class)) {
      JobValidationEffects bean = new JobValidationEffects(
        builder.get(Store.class, "!store"),
        builder.list(IJobValidator.class)
      );
      JobValidationEffects $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
