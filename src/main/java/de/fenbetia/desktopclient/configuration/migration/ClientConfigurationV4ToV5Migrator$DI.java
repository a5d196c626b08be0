package de.fenbetia.desktopclient.configuration.migration;

import de.fenbetia.depositbox.DepositMigrator;
import de.fenbetia.desktopclient.core.util.FileUtils;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class ClientConfigurationV4ToV5Migrator$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ClientConfigurationV4ToV5Migrator.class, DepositMigrator.class)) {
      ClientConfigurationV4ToV5Migrator bean = new ClientConfigurationV4ToV5Migrator(builder.get(FileUtils.class, "!fileUtils"));
      builder.register(bean);
    }
  }

}
