package de.fenbetia.desktopclient.job.effects;

import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * @generated
 */
@Generated("io.avaje.inject.generator")
public final class EdfExportEffects$DI {

  /**
   * Build method for EdfExportEffects / <code>@Component</code>, not conditional on anything.
   */
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(EdfExportEffects.class, EffectCreator.class)) {
      EdfExportEffects bean = new EdfExportEffects(
          builder.get(Store.class, "!store")
          ,builder.get(JobRepository.class, "!jobRepository")
        );
      EdfExportEffects $bean = (EdfExportEffects) builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }

}
