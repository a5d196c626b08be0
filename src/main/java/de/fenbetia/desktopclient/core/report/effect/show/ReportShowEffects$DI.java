package de.fenbetia.desktopclient.core.report.effect.show;

import de.fenbetia.desktopclient.core.hxhapi.HxhApiClient;
import de.fenbetia.desktopclient.core.report.ReportService;
import de.fenbetia.desktopclient.core.report.effect.decorate.EcgReportDecorator;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.ui.interceptor.StaticContentInterceptor;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Provides bean registration for {@link ReportShowEffects} under its {@link EffectCreator} supertype.
 */
@Generated("io.avaje.inject.generator")
public final class ReportShowEffects$DI {

  /**
   * Registers {@link ReportShowEffects} in the builder if it is not already registered.
   * <p>
   * Wires the {@link Store}, {@link StaticContentInterceptor}, {@link ReportService}, {@link JobRepository},
   * {@link EcgReportDecorator} and {@link HxhApiClient} dependencies and registers the {@code setup}
   * post-construct callback.
   *
   * @param builder the avaje-inject builder used to read dependencies and register beans
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ReportShowEffects.class, EffectCreator.class)) {
      ReportShowEffects bean = new ReportShowEffects(
          builder.get(Store.class, "!store"),
          builder.get(StaticContentInterceptor.class, "!staticContentInterceptor"),
          builder.get(ReportService.class, "!reportService"),
          builder.get(JobRepository.class, "!jobRepository"),
          builder.get(EcgReportDecorator.class, "!ecgReportDecorator"),
          builder.get(HxhApiClient.class, "!hxhApiClient"));
      var $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
