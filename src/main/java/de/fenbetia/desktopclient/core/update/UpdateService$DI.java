package de.fenbetia.desktopclient.core.update;

import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.core.util.http.HttpClientFacade;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.GracefulShutdownTask;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Generated dependency injection builder for UpdateService
 */
@Generated("io.avaje.inject.generator")
public final class UpdateService$DI {

  /**
   * Run the build customizing with conditional logic.
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(UpdateService.class, GracefulShutdownTask.class)) {
    final UpdateService bean = new UpdateService(
        builder.get(Install4JFacade.class, "!install4JFacade"),
        builder.get(ApplicationPropertiesProvider.class, "!applicationPropertiesProvider"),
        builder.get(HttpClientFacade.class, "!httpClient"),
        builder.get(Store.class, "!store")
      );
      final var reg_bean_0 = builder.register(bean);
      builder.addPostConstruct(reg_bean_0::initialize);
    }
  }
}
