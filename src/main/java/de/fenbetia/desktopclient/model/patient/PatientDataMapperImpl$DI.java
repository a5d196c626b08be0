package de.fenbetia.desktopclient.model.patient;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class PatientDataMapperImpl$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(PatientDataMapperImpl.class, PatientDataMapper.class)) {
      final var bean = new PatientDataMapperImpl();
      builder.register(bean);
    }
  }
}
