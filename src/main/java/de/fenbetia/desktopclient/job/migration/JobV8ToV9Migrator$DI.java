package de.fenbetia.desktopclient.job.migration;

import de.fenbetia.depositbox.DepositMigrator;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class JobV8ToV9Migrator$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(JobV8ToV9Migrator.class, DepositMigrator.class)) {
      JobV8ToV9Migrator bean = new JobV8ToV9Migrator();
      builder.register(bean);
    }
  }
}
