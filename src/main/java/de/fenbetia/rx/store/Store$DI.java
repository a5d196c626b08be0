package de.fenbetia.rx.store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.util.List;

/**
 * Bean Builder for {@link Store}: the one store, built over every registered Feature.
 */
@Generated("io.avaje.inject.generator")
public final class Store$DI {

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(Store.class)) {
      var bean = new Store((List) builder.list(Feature.class));
      var $bean = builder.register(bean);
      builder.addPreDestroy($bean::dispose);
    }
  }
}
