package de.fenbetia.desktopclient.core.update;

import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class Install4JFacade$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(Install4JFacade.class)) {
      builder.register(new Install4JFacade(
        builder.get(Store.class, "!store")
      ));
    }
  }
}
