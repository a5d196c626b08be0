package de.fenbetia.desktopclient.configuration;

import de.fenbetia.desktopclient.core.entity.permission.AbstractEntityPermissionPolicy;
import de.fenbetia.desktopclient.core.entity.permission.EntityPermissionSet;
import de.fenbetia.desktopclient.core.entity.permission.IEntityPermissionPolicy;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

/**
 * Bean Builder for {@link ClientConfigurationEntityPermissionPolicy}.
 */
@Generated("io.avaje.inject.generator")
public final class ClientConfigurationEntityPermissionPolicy$DI {

  public static final Type TYPE_AbstractEntityPermissionPolicyClientConfigurationEntityPermissionSet_Permission =
    new GenericType<AbstractEntityPermissionPolicy<ClientConfiguration, EntityPermissionSet.Permission>>() {}.type();

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ClientConfigurationEntityPermissionPolicy.class, TYPE_AbstractEntityPermissionPolicyClientConfigurationEntityPermissionSet_Permission, AbstractEntityPermissionPolicy.class, IEntityPermissionPolicy.class)) {
      ClientConfigurationEntityPermissionPolicy bean = new ClientConfigurationEntityPermissionPolicy();
      builder.register(bean);
    }
  }
}
