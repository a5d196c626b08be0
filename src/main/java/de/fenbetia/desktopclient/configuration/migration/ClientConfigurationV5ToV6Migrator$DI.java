package de.fenbetia.desktopclient.configuration.migration;

import de.fenbetia.depositbox.DepositMigrator;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class ClientConfigurationV5ToV6Migrator$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ClientConfigurationV5ToV6Migrator.class, DepositMigrator.class)) {
      ClientConfigurationV5ToV6Migrator bean = new ClientConfigurationV5ToV6Migrator();
      builder.register(bean);
    }
  }

}
