package de.fenbetia.desktopclient.ui.application;

import de.fenbetia.desktopclient.api.ApiRouter;
import de.fenbetia.desktopclient.configuration.ClientConfigurationRepository;
import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.ui.application.effect.connect.ApplicationConnector;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.ShutDownManager;
import de.fenbetia.desktopclient.ui.browser.BrowserBuilderFactory;
import de.fenbetia.desktopclient.ui.interceptor.StaticContentInterceptor;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Builder for bean ApplicationController
 */
@Generated("io.avaje.inject.generator")
public final class ApplicationController$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ApplicationController.class)) {
      var bean = new ApplicationController(
        builder.get(ApplicationConnector.class, "!appConnector"), // 1
        builder.get(StaticContentInterceptor.class, "!staticContentInterceptor"), // 2
        builder.get(BrowserBuilderFactory.class, "!browserBuilderFactory"), // 3
        builder.get(ApplicationPropertiesProvider.class, "!applicationPropertiesProvider"), // 4
        builder.get(Store.class, "!store"), // 5
        builder.getProvider(ShutDownManager.class), // 6
        builder.get(ApiRouter.class, "!apiRouter"), // 7
        builder.get(ClientConfigurationRepository.class, "!clientConfigurationRepository") // 8
      );
      builder.register(bean);
    }
  }
}
