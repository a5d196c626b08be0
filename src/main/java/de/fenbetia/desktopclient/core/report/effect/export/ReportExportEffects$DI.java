package de.fenbetia.desktopclient.core.report.effect.export;

import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Provides bean registration for {@link ReportExportEffects} under its {@link EffectCreator} supertype.
 */
@Generated("io.avaje.inject.generator")
public final class ReportExportEffects$DI {

  /**
   * Registers {@link ReportExportEffects} in the builder if it is not already registered.
   * <p>
   * Wires the {@link Store}, {@link JobRepository} and {@link FileUtils} dependencies and registers the
   * {@code setup} post-construct callback.
   *
   * @param builder the avaje-inject builder used to read dependencies and register beans
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(ReportExportEffects.class, EffectCreator.class)) {
      ReportExportEffects bean = new ReportExportEffects(
          builder.get(Store.class, "!store"),
          builder.get(JobRepository.class, "!jobRepository"),
          builder.get(FileUtils.class, "!fileUtils"));
      var $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
