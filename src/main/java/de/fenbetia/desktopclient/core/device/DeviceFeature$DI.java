package de.fenbetia.desktopclient.core.device;

import de.fenbetia.rx.store.Feature;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class DeviceFeature$DI {
  public static final Type TYPE_FeatureDeviceState = new GenericType<Feature<DeviceState>>(){}.type();

  public static void build(Builder builder) {
    if (builder.isBeanAbsent("Device", DeviceFeature.class, DeviceFeature$DI.TYPE_FeatureDeviceState, Feature.class)) {
      final DeviceFeature bean = new DeviceFeature();
      builder.register(bean);
    }
  }
}
