package de.fenbetia.desktopclient.model.job;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class AbpmExamSettingsMapperImpl$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(AbpmExamSettingsMapperImpl.class, AbpmExamSettingsMapper.class)) {
      final var bean = new AbpmExamSettingsMapperImpl();
      builder.register(bean);
    }
  }
}
