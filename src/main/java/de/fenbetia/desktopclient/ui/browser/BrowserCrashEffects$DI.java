package de.fenbetia.desktopclient.ui.browser;

import de.fenbetia.desktopclient.ui.application.effect.restart.ApplicationRestartService;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class BrowserCrashEffects$DI {

  /**
   * Add the <b>BrowserCrashEffects</b> bean to the builder if absent.
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(BrowserCrashEffects.class, EffectCreator.class)) {
      final var bean = new BrowserCrashEffects(
        builder.get(Store.class, "!store"),
        builder.get(ApplicationRestartService.class, "!restartService")
      );
      final var $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
