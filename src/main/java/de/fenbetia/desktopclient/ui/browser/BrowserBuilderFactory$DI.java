package de.fenbetia.desktopclient.ui.browser;

import com.teamdev.jxbrowser.engine.RenderingMode;

import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class BrowserBuilderFactory$DI {

  /**
   * Add the <b>BrowserBuilderFactory</b> bean to the builder.
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(BrowserBuilderFactory.class)) {
      final var bean = new BrowserBuilderFactory(
        builder.getProvider(RenderingMode.class),
        builder.get(ApplicationPropertiesProvider.class, "!applicationPropertiesProvider"),
        builder.get(Store.class, "!store"),
        builder.get(FileUtils.class, "!fileUtils")
      );
      final var $bean = builder.register(bean);
      builder.addPostConstruct($bean::cleanUpPreviousUserDataDirs);
    }
  }
}
