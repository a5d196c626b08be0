package de.fenbetia.desktopclient.core.util;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class FileUtils$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(FileUtils.class)) {
      final var bean = new FileUtils();
      builder.register(bean);
    }
  }
}
