package de.fenbetia.desktopclient.api.routes;

import de.fenbetia.desktopclient.api.ApiRoutes;
import de.fenbetia.desktopclient.configuration.ClientConfigurationRepository;
import de.fenbetia.desktopclient.core.integration.IntegrationDirectorySeparationValidator;
import de.fenbetia.desktopclient.core.integration.gdt.GdtSettings;
import de.fenbetia.desktopclient.core.integration.gdt.effect.validate.GdtConfigurationValidator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

/**
 * Component factory for GdtSettingsRoutes
 */
@Generated("io.avaje.inject.generator")
public final class GdtSettingsRoutes$DI {

  public static final Type TYPE_IntegrationSettingsRoutesGdtSettings = new GenericType<IntegrationSettingsRoutes<GdtSettings>>(){}.type();
  /**
   * Register this component with given builder.
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(GdtSettingsRoutes.class, TYPE_IntegrationSettingsRoutesGdtSettings, IntegrationSettingsRoutes.class, ApiRoutes.class)) {
      final var bean = new GdtSettingsRoutes(
          builder.get(GdtConfigurationValidator.class, "!gdtConfigurationValidator"),
          builder.get(IntegrationDirectorySeparationValidator.class, "!directorySeparationValidator"),
          builder.get(ClientConfigurationRepository.class, "!clientConfigurationRepository"),
          builder.get(Store.class, "!store")
      );
      builder.register(bean);
    }
  }

}
