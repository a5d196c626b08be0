package de.fenbetia.desktopclient;

import io.avaje.inject.spi.AvajeModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * The application's avaje module: builds every bean through its $DI builder, each after the
 * beans it needs.
 */
@Generated("io.avaje.inject.generator")
public final class DesktopClientModule implements AvajeModule {

  @Override
  public Class<?>[] classes() {
    return new Class<?>[] {
      de.fenbetia.rx.models.InitialState.class,
      de.fenbetia.rx.store.Store.class,
    };
  }

  @Override
  public void build(Builder builder) {
    de.fenbetia.rx.models.InitialState$DI.build(builder);
    de.fenbetia.rx.store.Store$DI.build(builder);
  }
}
