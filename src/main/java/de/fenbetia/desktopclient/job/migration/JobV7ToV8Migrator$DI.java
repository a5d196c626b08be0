package de.fenbetia.desktopclient.job.migration;

import de.fenbetia.depositbox.DepositMigrator;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class JobV7ToV8Migrator$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(JobV7ToV8Migrator.class, DepositMigrator.class)) {
      JobV7ToV8Migrator bean = new JobV7ToV8Migrator();
      builder.register(bean);
    }
  }
}
