package de.fenbetia.desktopclient.core.entity;

import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

/**
 * Component: de.fenbetia.desktopclient.core.entity.ClientConfigurationMerger
 */
@Generated("io.avaje.inject.generator")
public final class ClientConfigurationMerger$DI {

  public static final Type TYPE_EntityMergerClientConfiguration = new GenericType<EntityMerger<ClientConfiguration>>(){}.type();

  public static void build(Builder builder) {

    if (builder.isBeanAbsent(ClientConfigurationMerger.class, TYPE_EntityMergerClientConfiguration, EntityMerger.class)) {
      final ClientConfigurationMerger bean = new ClientConfigurationMerger();
      builder.register(bean);
    }
  }

}
