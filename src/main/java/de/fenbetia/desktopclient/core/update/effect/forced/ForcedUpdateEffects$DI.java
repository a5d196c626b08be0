package de.fenbetia.desktopclient.core.update.effect.forced;

import de.fenbetia.desktopclient.core.update.UpdateService;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.ShutDownManager;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
* Dependency Injection for ForcedUpdateEffects.
*/
@Generated("io.avaje.inject.generator")
public final class ForcedUpdateEffects$DI {

  /**
   * Build and register Bean ForcedUpdateEffects.
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ForcedUpdateEffects.class, EffectCreator.class)) {
      var bean = new ForcedUpdateEffects(
          builder.get(Store.class, "!store"),
          builder.get(UpdateService.class, "!updateService"),
          builder.get(ShutDownManager.class, "!shutDownManager"));
      var $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }

}
