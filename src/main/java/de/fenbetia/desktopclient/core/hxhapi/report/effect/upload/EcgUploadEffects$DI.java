package de.fenbetia.desktopclient.core.hxhapi.report.effect.upload;

import de.fenbetia.desktopclient.core.hxhapi.HxhApiClient;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class EcgUploadEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(EcgUploadEffects.class, EffectCreator.class)) {
      var bean = new EcgUploadEffects(builder.get(Store.class, "!store"),builder.get(HxhApiClient.class, "!apiClient"),builder.get(JobRepository.class, "!jobRepository"));
      var registeredBean = builder.register(bean);
      builder.addPostConstruct(registeredBean::setup);
    }
  }
}
