package de.fenbetia.desktopclient.core.hxhapi.report.effect.status;

import de.fenbetia.desktopclient.core.hxhapi.HxhApiClient;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * DI provider for {@link HxhReportPollingEffects}.
 */
@Generated("io.avaje.inject.generator")
public final class HxhReportPollingEffects$DI {

  /**
   * Build and register the DI scoped beans.
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(HxhReportPollingEffects.class, EffectCreator.class)) {
      final var bean = new HxhReportPollingEffects(
        builder.get(Store.class, "!store"),
        builder.get(HxhApiClient.class, "!hxhApiClient"),
        builder.get(JobRepository.class, "!jobRepository"));
      HxhReportPollingEffects $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
