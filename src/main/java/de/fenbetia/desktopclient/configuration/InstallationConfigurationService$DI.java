package de.fenbetia.desktopclient.configuration;

import de.fenbetia.desktopclient.core.util.FileUtils;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class InstallationConfigurationService$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(InstallationConfigurationService.class)) {
      var bean = new InstallationConfigurationService(builder.get(FileUtils.class, "!fileUtils"));
      builder.register(bean);
    }
  }
}
