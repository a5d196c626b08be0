package de.fenbetia.desktopclient.core.hxhapi.settings.effect.load;

import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * BeanBuilder for HxhSettingsEffects.
 */
@Generated("io.avaje.inject.generator")
public final class HxhSettingsEffects$DI {
  public static void build(Builder builder) {
     if (builder.isBeanAbsent(HxhSettingsEffects.class, EffectCreator.class)) {
       HxhSettingsEffects bean = new HxhSettingsEffects(
          builder.get(Store.class, "!store"),
          builder.get(FileUtils.class, "!fileUtils")
        );
       HxhSettingsEffects $bean = builder.register(bean);
       builder.addPostConstruct($bean::setup);
     }
  }
}
