package de.fenbetia.desktopclient.core.device;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class DeviceMapperImpl$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(DeviceMapperImpl.class, DeviceMapper.class)) {
      final var bean = new DeviceMapperImpl();
      builder.register(bean);
    }
  }
}
