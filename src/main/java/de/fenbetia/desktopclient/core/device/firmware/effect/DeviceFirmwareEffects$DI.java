package de.fenbetia.desktopclient.core.device.firmware.effect;

import de.fenbetia.desktopclient.core.device.manager.DeviceManager;
import de.fenbetia.desktopclient.core.hxhapi.firmware.HxhFirmwareStorageService;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class DeviceFirmwareEffects$DI {
  public static void build(Builder builder) {
    if (builder.isBeanAbsent(DeviceFirmwareEffects.class, EffectCreator.class)) {
      DeviceFirmwareEffects bean = new DeviceFirmwareEffects(builder.get(Store.class, "!store")
        , builder.get(DeviceManager.class, "!deviceManager")
        , builder.get(HxhFirmwareStorageService.class, "!firmwareStorageService"));
      DeviceFirmwareEffects $bean = builder.register(bean);
      builder.addPostConstruct($bean::setup);
    }
  }
}
