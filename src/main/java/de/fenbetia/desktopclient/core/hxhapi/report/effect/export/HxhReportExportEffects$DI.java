package de.fenbetia.desktopclient.core.hxhapi.report.effect.export;

import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Dependency injection for bean: {@link HxhReportExportEffects}
 */
@Generated("io.avaje.inject.generator")
public final class HxhReportExportEffects$DI {

  /**
   * Build and register beans for requested injection scope.
   */
  public static void build(Builder __builder) {
    if (__builder.isBeanAbsent(HxhReportExportEffects.class, EffectCreator.class)) {
      var __bean = new HxhReportExportEffects(__builder.get(Store.class, "!store"));
      final var $bean = __builder.register(__bean);
      __builder.addPostConstruct($bean::setup);
    }
  }

}
