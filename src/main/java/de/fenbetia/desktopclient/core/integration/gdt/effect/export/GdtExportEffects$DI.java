package de.fenbetia.desktopclient.core.integration.gdt.effect.export;

import de.fenbetia.desktopclient.core.integration.gdt.GdtService;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Dependency Injection for {@link GdtExportEffects}.
 */
@Generated("io.avaje.inject.generator")
public final class GdtExportEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(GdtExportEffects.class, EffectCreator.class)) {
      var bean = new GdtExportEffects(
          builder.get(Store.class, "!store")
          , builder.get(GdtService.class, "!gdtService")
      );
      var $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
