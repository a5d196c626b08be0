package de.fenbetia.desktopclient.core.device.manager.policy;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * DI provider for {@link de.fenbetia.desktopclient.core.device.manager.policy.HeartXDevicePolicy}.
 */
@Generated("io.avaje.inject.generator")
public final class HeartXDevicePolicy$DI {

  public static final java.lang.reflect.Type TYPE_AbstractDevicePolicyGTMECGV1AdapterEcgExamSettings = new io.avaje.inject.spi.GenericType<de.fenbetia.desktopclient.core.device.manager.policy.AbstractDevicePolicy<de.fenbetia.dc.ecg.gtm.GTMECGV1Adapter, de.fenbetia.desktopclient.model.job.exam.EcgExamSettings>>() {}.type();

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(de.fenbetia.desktopclient.core.device.manager.policy.HeartXDevicePolicy.class, TYPE_AbstractDevicePolicyGTMECGV1AdapterEcgExamSettings, de.fenbetia.desktopclient.core.device.manager.policy.AbstractDevicePolicy.class, de.fenbetia.desktopclient.core.device.manager.policy.IDevicePolicy.class)) {
      var bean = new de.fenbetia.desktopclient.core.device.manager.policy.HeartXDevicePolicy(
        builder.get(de.fenbetia.desktopclient.model.job.EcgExamSettingsMapper.class, "!mapper"),
        builder.get(de.fenbetia.desktopclient.core.util.FileUtils.class, "!fileUtils")
      );
      builder.register(bean);
    }
  }
}
