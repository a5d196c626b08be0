package de.fenbetia.desktopclient.api;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * DI Builder for de.fenbetia.desktopclient.api.ApiRouter
 */
@Generated("io.avaje.inject.generator")
public final class ApiRouter$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ApiRouter.class)) {
      final var bean = new ApiRouter(builder.list(ApiRoutes.class));
      builder.register(bean);
    }
  }
}
