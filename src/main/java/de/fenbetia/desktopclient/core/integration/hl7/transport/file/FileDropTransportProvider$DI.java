package de.fenbetia.desktopclient.core.integration.hl7.transport.file;

import de.fenbetia.desktopclient.core.integration.hl7.transport.Hl7TransportProvider;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class FileDropTransportProvider$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(FileDropTransportProvider.class, Hl7TransportProvider.class)) {
      var bean = new FileDropTransportProvider();
      builder.register(bean);
    }
  }
}
