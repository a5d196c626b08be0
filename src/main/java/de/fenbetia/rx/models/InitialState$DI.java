package de.fenbetia.rx.models;

import io.avaje.inject.BeanScope;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/** Bean scope build for {@link InitialState} */
@Generated("io.avaje.inject.generator")
public final class InitialState$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(InitialState.class)) {
      BeanScope beanScope = builder.get(BeanScope.class);

      builder
        .asPrototype()
        .registerProvider(() -> {
          InitialState bean = new InitialState();

          return bean;
        });
    }
  }
}
