package de.fenbetia.desktopclient.core.sentry;

import de.fenbetia.desktopclient.ui.application.effect.shutdown.GracefulShutdownTask;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class SentryFlushShutdownTask$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(SentryFlushShutdownTask.class, GracefulShutdownTask.class)) {
      SentryFlushShutdownTask bean = new SentryFlushShutdownTask();
      builder.register(bean);
    }
  }
}
