package de.fenbetia.desktopclient.job;

import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Bean Builder for {@link JobCompletionService}.
 */
@Generated("io.avaje.inject.generator")
public final class JobCompletionService$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(JobCompletionService.class)) {
      var bean = new JobCompletionService(
        builder.get(JobChangeService.class, "!changeService"),
        builder.get(Store.class, "!store"));
      builder.register(bean);
    }
  }
}
