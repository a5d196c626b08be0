package de.fenbetia.desktopclient.core.hxhapi.report.effect.download;

import de.fenbetia.desktopclient.core.hxhapi.HxhApiClient;
import de.fenbetia.desktopclient.core.report.effect.decorate.EcgReportDecorator;
import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * DI Builder for HxhReportDownloadEffects.
 */
@Generated("io.avaje.inject.generator")
public final class HxhReportDownloadEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(HxhReportDownloadEffects.class, EffectCreator.class)) {
      HxhReportDownloadEffects bean_=new HxhReportDownloadEffects(builder.get(Store.class, "!store"),builder.get(HxhApiClient.class, "!hxhApiClient"),builder.get(EcgReportDecorator.class, "!ecgReportDecorator"),builder.get(JobRepository.class, "!jobRepository"),builder.get(FileUtils.class, "!fileUtils"),builder.get(HxhReportDownloadRegistry.class, "!downloadRegistry"));
      HxhReportDownloadEffects $bean=builder.register(bean_);
      builder.addPostConstruct($bean::setup);
    }
  }
}
