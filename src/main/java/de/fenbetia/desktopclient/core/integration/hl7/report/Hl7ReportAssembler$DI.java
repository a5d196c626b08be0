package de.fenbetia.desktopclient.core.integration.hl7.report;

import de.fenbetia.desktopclient.job.JobRepository;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class Hl7ReportAssembler$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(Hl7ReportAssembler.class)) {
      final var bean = new Hl7ReportAssembler(builder.get(JobRepository.class, "!jobRepository"));
      builder.register(bean);
    }
  }
}
