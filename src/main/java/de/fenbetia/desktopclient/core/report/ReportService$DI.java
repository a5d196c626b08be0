package de.fenbetia.desktopclient.core.report;

import de.fenbetia.desktopclient.configuration.validation.PersistencePathValidator;
import de.fenbetia.desktopclient.core.report.renderer.ReportRenderer;
import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.job.JobRepository;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class ReportService$DI {
  
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ReportService.class, PersistencePathValidator.class)) {
      ReportService bean  = new ReportService(
        builder.list(ReportRenderer.class),
        builder.get(ApplicationPropertiesProvider.class, "!applicationPropertiesProvider"),
        builder.get(JobRepository.class, "!jobRepository")
      );
      builder.register(bean);
    }
  }
  
}
