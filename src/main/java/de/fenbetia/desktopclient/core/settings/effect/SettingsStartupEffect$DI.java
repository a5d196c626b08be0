package de.fenbetia.desktopclient.core.settings.effect;

import de.fenbetia.desktopclient.core.util.OSDetector;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class SettingsStartupEffect$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(SettingsStartupEffect.class, EffectCreator.class)) {
      final var bean = new SettingsStartupEffect(
        builder.get(Store.class, "!store"),
        builder.get(OSDetector.class, "!osDetector")
      );
      final var $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
