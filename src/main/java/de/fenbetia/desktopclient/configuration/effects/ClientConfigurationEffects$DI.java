package de.fenbetia.desktopclient.configuration.effects;

import de.fenbetia.desktopclient.configuration.ClientConfigurationChangeService;
import de.fenbetia.desktopclient.configuration.ClientConfigurationRepository;
import de.fenbetia.desktopclient.configuration.ClientConfigurationValidator;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * DI Factory: ClientConfigurationEffects
*/
@Generated("io.avaje.inject.generator")
public final class ClientConfigurationEffects$DI {

  /** Builder for type: ClientConfigurationEffects. */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ClientConfigurationEffects.class, EffectCreator.class)) {
      final var bean = new ClientConfigurationEffects(
          builder.get(Store.class, "!store"),
          builder.get(ClientConfigurationValidator.class, "!clientConfigurationValidator"),
          builder.get(ClientConfigurationRepository.class, "!clientConfigurationRepository"),
          builder.get(ClientConfigurationChangeService.class, "!changeService")
          );
      final var $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
