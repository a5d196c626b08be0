package de.fenbetia.desktopclient.configuration.effects;

import de.fenbetia.desktopclient.configuration.InstallationConfigurationService;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class InstallationConfigurationEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(InstallationConfigurationEffects.class, EffectCreator.class)) {
      InstallationConfigurationEffects bean = new InstallationConfigurationEffects(
          builder.get(Store.class, "!store"),
          builder.get(InstallationConfigurationService.class, "!installationConfigurationService")
      );
      InstallationConfigurationEffects $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
