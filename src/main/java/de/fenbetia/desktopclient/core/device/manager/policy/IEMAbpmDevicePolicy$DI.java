package de.fenbetia.desktopclient.core.device.manager.policy;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * DI provider for {@link de.fenbetia.desktopclient.core.device.manager.policy.IEMAbpmDevicePolicy}.
 */
@Generated("io.avaje.inject.generator")
public final class IEMAbpmDevicePolicy$DI {

  public static final java.lang.reflect.Type TYPE_AbstractDevicePolicyIEMBPV1AdapterAbpmExamSettings = new io.avaje.inject.spi.GenericType<de.fenbetia.desktopclient.core.device.manager.policy.AbstractDevicePolicy<de.fenbetia.dc.bp.IEMBPV1Adapter, de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings>>() {}.type();

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(de.fenbetia.desktopclient.core.device.manager.policy.IEMAbpmDevicePolicy.class, TYPE_AbstractDevicePolicyIEMBPV1AdapterAbpmExamSettings, de.fenbetia.desktopclient.core.device.manager.policy.AbstractDevicePolicy.class, de.fenbetia.desktopclient.core.device.manager.policy.IDevicePolicy.class)) {
      var bean = new de.fenbetia.desktopclient.core.device.manager.policy.IEMAbpmDevicePolicy(
        builder.get(de.fenbetia.desktopclient.model.job.AbpmExamSettingsMapper.class, "!mapper")
      );
      builder.register(bean);
    }
  }
}
