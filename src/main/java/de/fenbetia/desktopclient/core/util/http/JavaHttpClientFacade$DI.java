package de.fenbetia.desktopclient.core.util.http;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class JavaHttpClientFacade$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(JavaHttpClientFacade.class, HttpClientFacade.class)) {
      final var bean = new JavaHttpClientFacade();
      builder.register(bean);
    }
  }
}
