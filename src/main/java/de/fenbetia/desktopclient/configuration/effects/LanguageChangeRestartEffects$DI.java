package de.fenbetia.desktopclient.configuration.effects;

import de.fenbetia.desktopclient.ui.application.effect.restart.ApplicationRestartService;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class LanguageChangeRestartEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(LanguageChangeRestartEffects.class, EffectCreator.class)) {
      LanguageChangeRestartEffects bean = new LanguageChangeRestartEffects(
          builder.get(Store.class, "!store"),
          builder.get(ApplicationRestartService.class, "!restartService")
      );
      LanguageChangeRestartEffects $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
