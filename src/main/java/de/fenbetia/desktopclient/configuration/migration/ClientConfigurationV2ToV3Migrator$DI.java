package de.fenbetia.desktopclient.configuration.migration;

import de.fenbetia.depositbox.DepositMigrator;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class ClientConfigurationV2ToV3Migrator$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ClientConfigurationV2ToV3Migrator.class, DepositMigrator.class)) {
      ClientConfigurationV2ToV3Migrator bean = new ClientConfigurationV2ToV3Migrator();
      builder.register(bean);
    }
  }

}
