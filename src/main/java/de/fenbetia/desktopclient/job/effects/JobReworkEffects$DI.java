package de.fenbetia.desktopclient.job.effects;

import de.fenbetia.desktopclient.core.hxhapi.HxhApiClient;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class JobReworkEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(JobReworkEffects.class, EffectCreator.class)) {
      JobReworkEffects bean = new de.fenbetia.desktopclient.job.effects.JobReworkEffects(
        builder.get(Store.class, "!store"),
        builder.get(HxhApiClient.class, "!hxhApiClient")
      );
      JobReworkEffects $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
