package de.fenbetia.desktopclient.configuration.migration;

import de.fenbetia.depositbox.DepositMigrator;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class ClientConfigurationV6ToV7Migrator$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ClientConfigurationV6ToV7Migrator.class, DepositMigrator.class)) {
      ClientConfigurationV6ToV7Migrator bean = new ClientConfigurationV6ToV7Migrator();
      builder.register(bean);
    }
  }

}
