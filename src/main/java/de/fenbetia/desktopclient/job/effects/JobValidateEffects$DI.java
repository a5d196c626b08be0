package de.fenbetia.desktopclient.job.effects;

import de.fenbetia.desktopclient.core.hxhapi.HxhApiClient;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class JobValidateEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(JobValidateEffects.class, EffectCreator.class)) {
      JobValidateEffects bean = new de.fenbetia.desktopclient.job.effects.JobValidateEffects(
        builder.get(Store.class, "!store"),
        builder.get(HxhApiClient.class, "!hxhApiClient")
      );
      JobValidateEffects $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
