package de.fenbetia.desktopclient.core.integration.hl7.order.effect.receive;

import de.fenbetia.desktopclient.core.integration.hl7.order.Hl7JobAssembler;
import de.fenbetia.desktopclient.core.integration.hl7.order.Hl7OrderReader;
import de.fenbetia.desktopclient.core.integration.hl7.transport.Hl7TransportService;
import de.fenbetia.desktopclient.core.integration.hl7.transport.InboundMessageHandler;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class Hl7OrderReceiveEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(Hl7OrderReceiveEffects.class, EffectCreator.class, InboundMessageHandler.class)) {
      final var bean = new Hl7OrderReceiveEffects(
          builder.get(Store.class, "!store"),
          builder.get(Hl7TransportService.class, "!flowHl7Service"),
          builder.get(Hl7OrderReader.class, "!hl7OrderReader"),
          builder.get(JobRepository.class, "!jobRepository"),
          builder.get(Hl7JobAssembler.class, "!hl7JobAssembler")
      );
      final var $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
