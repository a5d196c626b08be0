package de.fenbetia.desktopclient.core.sentry.effect;

import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class SentryEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(SentryEffects.class, EffectCreator.class)) {
      SentryEffects bean = new SentryEffects(builder.get(Store.class, "!store"), builder.get(ApplicationPropertiesProvider.class, "!propertiesProvider"));
      SentryEffects $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
