package de.fenbetia.desktopclient.core.hxhapi.credentials;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Dependency injection builder for {@link HxhKeyProvider}.
 * <p>
 * This class is auto-generated and used by Avaje Inject to construct instances of {@link HxhKeyProvider} with
 * appropriate dependencies.
 */
@Generated(value = "io.avaje.inject.generator")
public final class HxhKeyProvider$DI {

  /**
   * Builds the {@link HxhKeyProvider} bean and registers it with the provided builder.
   * If the bean is already present, no action is taken.
   *
   * @param builder the DI builder used to register the bean
   */
  public static void build(Builder builder) {
    if (!builder.isBeanAbsent(HxhKeyProvider.class)) {
      return;
    }
    final var bean = new HxhKeyProvider();
    builder.register(bean);
  }
}
