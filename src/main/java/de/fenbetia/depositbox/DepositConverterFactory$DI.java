package de.fenbetia.depositbox;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Dependency Injection.
 */
@Generated("io.avaje.inject.generator")
public final class DepositConverterFactory$DI {

  static public void build(Builder builder) {
    if (builder.isBeanAbsent(de.fenbetia.depositbox.DepositConverterFactory.class)) {
      de.fenbetia.depositbox.DepositConverterFactory bean = new de.fenbetia.depositbox.DepositConverterFactory(
          builder.list(de.fenbetia.depositbox.DepositMigrator.class));
      builder.register(bean);
    }
  }
}
