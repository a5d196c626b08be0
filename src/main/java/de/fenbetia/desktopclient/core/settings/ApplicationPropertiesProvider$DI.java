package de.fenbetia.desktopclient.core.settings;

import de.fenbetia.desktopclient.ui.application.effect.connect.BridgeEffects;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 *
 * Do not modify, this file is generated
 *
 */
@Generated("io.avaje.inject.generator")
public final class ApplicationPropertiesProvider$DI {

  /**
   * The main entry point for transforming ApplicationPropertiesProvider and ApplicationPropertiesProvider on @Component, @Value, @View and @Configuration
   */
  public static void build(Builder builder) {
    if (!builder.contains(BridgeEffects.class)) {
      return;
    }
    if (builder.isBeanAbsent(ApplicationPropertiesProvider.class)) {
      var bean = new ApplicationPropertiesProvider(builder.get(Store.class, "!store"));
      ApplicationPropertiesProvider registeredBean = builder.register(bean);
      builder.addPostConstruct(() -> {
        try {
          registeredBean.init();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
    }
  }

}
