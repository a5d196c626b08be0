package de.fenbetia.desktopclient.core.report.jte.components.measurementtable;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class FlatRecordingEventMapperImpl$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(FlatRecordingEventMapperImpl.class, FlatRecordingEventMapper.class)) {
      final var bean = new FlatRecordingEventMapperImpl();
      builder.register(bean);
    }
  }
}
