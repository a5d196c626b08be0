package de.fenbetia.desktopclient.core.report.effect.ready;

import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Provides bean registration for {@link JobReportReadyEffects} under its {@link EffectCreator} supertype.
 */
@Generated("io.avaje.inject.generator")
public final class JobReportReadyEffects$DI {

  /**
   * Registers {@link JobReportReadyEffects} in the builder if it is not already registered.
   * <p>
   * Wires the {@link Store} dependency and registers the {@code setup} post-construct callback.
   *
   * @param builder the avaje-inject builder used to read dependencies and register beans
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(JobReportReadyEffects.class, EffectCreator.class)) {
      JobReportReadyEffects bean = new JobReportReadyEffects(
          builder.get(Store.class, "!store"));
      var $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
