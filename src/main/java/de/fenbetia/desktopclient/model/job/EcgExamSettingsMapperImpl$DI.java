package de.fenbetia.desktopclient.model.job;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class EcgExamSettingsMapperImpl$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(EcgExamSettingsMapperImpl.class, EcgExamSettingsMapper.class)) {
      final var bean = new EcgExamSettingsMapperImpl();
      builder.register(bean);
    }
  }
}
