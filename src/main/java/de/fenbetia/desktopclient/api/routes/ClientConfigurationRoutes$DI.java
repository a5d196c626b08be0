package de.fenbetia.desktopclient.api.routes;

import de.fenbetia.desktopclient.api.ApiRoutes;
import de.fenbetia.desktopclient.configuration.ClientConfigurationChangeService;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Component factory for ClientConfigurationRoutes
 */
@Generated("io.avaje.inject.generator")
public final class ClientConfigurationRoutes$DI {

  /**
   * Register this component with given builder.
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ClientConfigurationRoutes.class, ApiRoutes.class)) {
      final var bean = new ClientConfigurationRoutes(
          builder.get(ClientConfigurationChangeService.class, "!changeService"),
          builder.get(Store.class, "!store")
      );
      builder.register(bean);
    }
  }

}
