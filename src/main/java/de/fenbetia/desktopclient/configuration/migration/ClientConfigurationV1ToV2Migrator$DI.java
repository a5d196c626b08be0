package de.fenbetia.desktopclient.configuration.migration;

import de.fenbetia.depositbox.DepositMigrator;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class ClientConfigurationV1ToV2Migrator$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ClientConfigurationV1ToV2Migrator.class, DepositMigrator.class)) {
      ClientConfigurationV1ToV2Migrator bean = new ClientConfigurationV1ToV2Migrator();
      builder.register(bean);
    }
  }

}
