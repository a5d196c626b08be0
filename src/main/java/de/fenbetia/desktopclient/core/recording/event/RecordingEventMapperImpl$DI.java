package de.fenbetia.desktopclient.core.recording.event;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class RecordingEventMapperImpl$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(RecordingEventMapperImpl.class, RecordingEventMapper.class)) {
      final var bean = new RecordingEventMapperImpl();
      builder.register(bean);
    }
  }
}
