package de.fenbetia.desktopclient.configuration;

import de.fenbetia.depositbox.AbstractDepositBoxRepository;
import de.fenbetia.depositbox.CrudRepository;
import de.fenbetia.depositbox.DepositConverterFactory;
import de.fenbetia.desktopclient.configuration.effects.ClientConfigurationDepositBoxObserverEffects;
import de.fenbetia.desktopclient.core.entity.conflict.ConflictResolutionService;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.GracefulShutdownTask;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

/**
 * Bean Builder for {@link ClientConfigurationRepository}.
 */
@Generated("io.avaje.inject.generator")
public final class ClientConfigurationRepository$DI {

  public static final Type TYPE_CrudRepositoryClientConfigurationString =
    new GenericType<CrudRepository<ClientConfiguration, String>>() {}.type();

  public static final Type TYPE_AbstractDepositBoxRepositoryClientConfiguration =
    new GenericType<AbstractDepositBoxRepository<ClientConfiguration>>() {}.type();

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ClientConfigurationRepository.class, TYPE_AbstractDepositBoxRepositoryClientConfiguration, AbstractDepositBoxRepository.class, TYPE_CrudRepositoryClientConfigurationString, CrudRepository.class, GracefulShutdownTask.class)) {
      var bean = new ClientConfigurationRepository(
        builder.get(DepositConverterFactory.class, "!converterFactory"),
        builder.get(ConflictResolutionService.class, "!conflictResolutionService"),
        builder.get(ClientConfigurationDepositBoxObserverEffects.class, "!observer"));
      builder.register(bean);
    }
  }
}
