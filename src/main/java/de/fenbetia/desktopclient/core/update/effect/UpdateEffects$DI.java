package de.fenbetia.desktopclient.core.update.effect;

import de.fenbetia.desktopclient.core.update.UpdateService;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
* Dependency Injection for UpdateEffects.
*/
@Generated("io.avaje.inject.generator")
public final class UpdateEffects$DI {

  /**
   * Build and register Bean UpdateEffects.
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(UpdateEffects.class, EffectCreator.class)) {
      var bean = new UpdateEffects(
          builder.get(Store.class, "!store"),
          builder.get(UpdateService.class, "!updateService"));
      var $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }

}
