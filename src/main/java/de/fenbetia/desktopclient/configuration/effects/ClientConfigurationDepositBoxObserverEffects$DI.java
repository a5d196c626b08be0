package de.fenbetia.desktopclient.configuration.effects;

import de.fenbetia.depositbox.DepositEventObserver;
import de.fenbetia.desktopclient.core.entity.conflict.ConflictResolutionService;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

/**
 * DI Factory: ClientConfigurationDepositBoxObserverEffects
*/
@Generated("io.avaje.inject.generator")
public final class ClientConfigurationDepositBoxObserverEffects$DI {

  public static final Type TYPE_DepositEventObserverClientConfiguration = new GenericType<DepositEventObserver<ClientConfiguration>>() {}.type();
  /** Builder for type: ClientConfigurationDepositBoxObserverEffects. */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ClientConfigurationDepositBoxObserverEffects.class, EffectCreator.class, TYPE_DepositEventObserverClientConfiguration, DepositEventObserver.class)) {
      final var bean = new ClientConfigurationDepositBoxObserverEffects(
          builder.get(Store.class, "!store"),
          builder.get(ConflictResolutionService.class, "!conflictResolutionService")
          );
      final var $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
