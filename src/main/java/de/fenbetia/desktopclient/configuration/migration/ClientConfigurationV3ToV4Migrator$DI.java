package de.fenbetia.desktopclient.configuration.migration;

import de.fenbetia.depositbox.DepositMigrator;
import de.fenbetia.desktopclient.core.util.FileUtils;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class ClientConfigurationV3ToV4Migrator$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ClientConfigurationV3ToV4Migrator.class, DepositMigrator.class)) {
      ClientConfigurationV3ToV4Migrator bean = new ClientConfigurationV3ToV4Migrator(builder.get(FileUtils.class, "!fileUtils"));
      builder.register(bean);
    }
  }

}
