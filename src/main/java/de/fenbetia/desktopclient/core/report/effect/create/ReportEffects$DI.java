package de.fenbetia.desktopclient.core.report.effect.create;

import de.fenbetia.desktopclient.core.report.ReportService;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class ReportEffects$DI {
  
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ReportEffects.class, EffectCreator.class)) {
      ReportEffects bean  = new ReportEffects(
        builder.get(Store.class, "!store"),
        builder.get(ReportService.class, "!reportService")
      );
      ReportEffects $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
  
}
