package de.fenbetia.desktopclient.core.integration.gdt;

import de.fenbetia.desktopclient.core.report.effect.decorate.EcgReportDecorator;
import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.GracefulShutdownTask;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * BeanBuilder for GdtService - bean registered with GracefulShutdownTask API
 */
@Generated("io.avaje.inject.generator")
public final class GdtService$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(GdtService.class, GracefulShutdownTask.class)) {
      var bean = new GdtService(builder.get(ApplicationPropertiesProvider.class, "!applicationPropertiesProvider"), builder.get(EcgReportDecorator.class, "!ecgReportDecorator"), builder.get(JobRepository.class, "!jobRepository"));
      builder.register(bean);
    }
  }
}
