package de.fenbetia.desktopclient.core.integration.gdt;

import de.fenbetia.desktopclient.job.IJobValidator;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * <p>Registers: {@link GdtJobValidator}</p>
 * <pre>{@code
 * de.fenbetia.desktopclient.core.integration.gdt.GdtJobValidator
 *   requires dependencies:
 *      de.fenbetia.desktopclient.core.integration.gdt.GdtService
 *   and provides dependencies:
 *      de.fenbetia.desktopclient.core.integration.gdt.GdtJobValidator
 *      de.fenbetia.desktopclient.job.IJobValidator
 * }</pre>
 */
@Generated("io.avaje.inject.generator")
public final class GdtJobValidator$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(GdtJobValidator.class, IJobValidator.class)) {
      var bean = new GdtJobValidator(
        builder.get(GdtService.class, "!gdtService"));
      builder.register(bean);
    }
  }
}
