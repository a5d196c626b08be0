package de.fenbetia.desktopclient.core.integration.gdt.effect.import_;

import de.fenbetia.desktopclient.core.integration.gdt.GdtService;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Dependency injection builder for GdtImportEffects.
 */
@Generated("io.avaje.inject.generator")
public final class GdtImportEffects$DI {

  /**
   * Build and (maybe) register beans with the builder.
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(GdtImportEffects.class, EffectCreator.class, GdtService.GdtImportFileHandler.class)) {
      final var bean = new GdtImportEffects(
        builder.get(Store.class, "!store"),
        builder.get(GdtService.class, "!gdtService"),
        builder.get(JobRepository.class, "!jobRepository"));
      final var $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
