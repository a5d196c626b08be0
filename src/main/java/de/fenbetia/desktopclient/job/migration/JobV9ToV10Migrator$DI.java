package de.fenbetia.desktopclient.job.migration;

import de.fenbetia.depositbox.DepositMigrator;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class JobV9ToV10Migrator$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(JobV9ToV10Migrator.class, DepositMigrator.class)) {
      JobV9ToV10Migrator bean = new JobV9ToV10Migrator();
      builder.register(bean);
    }
  }
}
