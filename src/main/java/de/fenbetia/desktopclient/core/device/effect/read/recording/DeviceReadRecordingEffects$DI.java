package de.fenbetia.desktopclient.core.device.effect.read.recording;

import de.fenbetia.desktopclient.core.device.manager.DeviceManager;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class DeviceReadRecordingEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(DeviceReadRecordingEffects.class, EffectCreator.class)) {
      DeviceReadRecordingEffects bean = new DeviceReadRecordingEffects(builder.get(Store.class, "!store"), builder.get(DeviceManager.class, "!deviceManager"), builder.get(JobRepository.class, "!jobRepository"));
      DeviceReadRecordingEffects $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }

}
