package de.fenbetia.desktopclient.core.recording.effect.process;

import de.fenbetia.desktopclient.core.recording.processors.IRecordingEventProcessor;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class RecordingEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(RecordingEffects.class, EffectCreator.class)) {
      RecordingEffects bean = new RecordingEffects(
          builder.get(Store.class, "!store"),
          builder.list(IRecordingEventProcessor.class)
      );
      var registeredBean = builder.register(bean);
      builder.addPostConstruct(registeredBean::setup);
    }
  }
}
