package de.fenbetia.desktopclient.job;

import de.fenbetia.desktopclient.core.entity.JobMerger;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Bean Builder for {@link JobChangeService}.
 */
@Generated("io.avaje.inject.generator")
public final class JobChangeService$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(JobChangeService.class)) {
      var bean = new JobChangeService(
        builder.get(Store.class, "!store"),
        builder.get(JobRepository.class, "!jobRepository"),
        builder.get(JobMerger.class, "!merger"),
        builder.get(JobEntityPermissionPolicy.class, "!policy"));
      builder.register(bean);
    }
  }
}
