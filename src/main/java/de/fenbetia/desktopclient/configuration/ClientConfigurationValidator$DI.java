package de.fenbetia.desktopclient.configuration;

import de.fenbetia.desktopclient.configuration.validation.PersistencePathValidator;
import de.fenbetia.desktopclient.core.integration.IntegrationDirectorySeparationValidator;
import de.fenbetia.desktopclient.core.integration.gdt.effect.validate.GdtConfigurationValidator;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7ConfigurationValidator;
import de.fenbetia.desktopclient.job.JobRepository;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Bean Builder for {@link ClientConfigurationValidator}.
 */
@Generated("io.avaje.inject.generator")
public final class ClientConfigurationValidator$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ClientConfigurationValidator.class)) {
      var bean = new ClientConfigurationValidator(
        builder.get(JobRepository.class, "!jobRepository"),
        builder.list(PersistencePathValidator.class),
        builder.get(GdtConfigurationValidator.class, "!gdtConfigurationValidator"),
        builder.get(Hl7ConfigurationValidator.class, "!hl7ConfigurationValidator"),
        builder.get(IntegrationDirectorySeparationValidator.class, "!directorySeparationValidator"));
      builder.register(bean);
    }
  }
}
