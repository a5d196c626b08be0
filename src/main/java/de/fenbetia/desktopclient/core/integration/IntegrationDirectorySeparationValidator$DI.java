package de.fenbetia.desktopclient.core.integration;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Generated component builder for {@link de.fenbetia.desktopclient.core.integration.IntegrationDirectorySeparationValidator}.
 */
@Generated("io.avaje.inject.generator")
public final class IntegrationDirectorySeparationValidator$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(IntegrationDirectorySeparationValidator.class)) {
      final var bean = new IntegrationDirectorySeparationValidator();
      builder.register(bean);
    }
  }
}
