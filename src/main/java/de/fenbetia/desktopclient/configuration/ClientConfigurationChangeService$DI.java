package de.fenbetia.desktopclient.configuration;

import de.fenbetia.depositbox.CrudRepository;
import de.fenbetia.desktopclient.core.entity.ClientConfigurationMerger;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

/**
 * Bean Builder for {@link ClientConfigurationChangeService}.
 */
@Generated("io.avaje.inject.generator")
public final class ClientConfigurationChangeService$DI {

  public static final Type TYPE_CrudRepositoryClientConfigurationString =
    new GenericType<CrudRepository<ClientConfiguration, String>>() {}.type();

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ClientConfigurationChangeService.class)) {
      var bean = new ClientConfigurationChangeService(
        builder.get(ClientConfigurationMerger.class, "!merger"),
        builder.get(ClientConfigurationValidator.class, "!validator"),
        (CrudRepository<ClientConfiguration, String>)builder.get(TYPE_CrudRepositoryClientConfigurationString),
        builder.get(Store.class, "!store"));
      builder.register(bean);
    }
  }
}
