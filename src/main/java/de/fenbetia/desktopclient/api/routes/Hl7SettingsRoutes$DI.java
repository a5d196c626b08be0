package de.fenbetia.desktopclient.api.routes;

import de.fenbetia.desktopclient.api.ApiRoutes;
import de.fenbetia.desktopclient.configuration.ClientConfigurationRepository;
import de.fenbetia.desktopclient.core.integration.IntegrationDirectorySeparationValidator;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7ConfigurationValidator;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Settings;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

/**
 * Component factory for Hl7SettingsRoutes
 */
@Generated("io.avaje.inject.generator")
public final class Hl7SettingsRoutes$DI {

  public static final Type TYPE_IntegrationSettingsRoutesHl7Settings = new GenericType<IntegrationSettingsRoutes<Hl7Settings>>(){}.type();
  /**
   * Register this component with given builder.
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(Hl7SettingsRoutes.class, TYPE_IntegrationSettingsRoutesHl7Settings, IntegrationSettingsRoutes.class, ApiRoutes.class)) {
      final var bean = new Hl7SettingsRoutes(
          builder.get(Hl7ConfigurationValidator.class, "!hl7ConfigurationValidator"),
          builder.get(IntegrationDirectorySeparationValidator.class, "!directorySeparationValidator"),
          builder.get(ClientConfigurationRepository.class, "!clientConfigurationRepository"),
          builder.get(Store.class, "!store")
      );
      builder.register(bean);
    }
  }

}
