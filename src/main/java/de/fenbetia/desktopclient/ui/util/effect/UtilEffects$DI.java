package de.fenbetia.desktopclient.ui.util.effect;

import de.fenbetia.desktopclient.ui.util.effect.open.link.DesktopUtil;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Bean Module for Injection.
 * <p>
 */
@Generated("io.avaje.inject.generator")
public final  class UtilEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(UtilEffects.class, EffectCreator.class)) {
      final var bean_UtilEffects_ = new UtilEffects(
        builder.get(Store.class, "!store"),
        builder.get(DesktopUtil.class, "!desktopUtil")
      );
      final var bean_UtilEffects__ = builder.register(bean_UtilEffects_);
      builder.addPostConstruct(bean_UtilEffects__::setup);
    }
  }
}
