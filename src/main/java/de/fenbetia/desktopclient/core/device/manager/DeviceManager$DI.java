package de.fenbetia.desktopclient.core.device.manager;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class DeviceManager$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(
        de.fenbetia.desktopclient.core.device.manager.DeviceManager.class,
        de.fenbetia.dc.commons.api.DeviceCommunicationManager.class,
        de.fenbetia.dc.commons.api.IDeviceAndCableListener.class,
        de.fenbetia.dc.commons.api.AbstractDeviceConnection.DataReceivedListener.class,
        de.fenbetia.desktopclient.ui.application.effect.shutdown.GracefulShutdownTask.class,
        de.fenbetia.dc.commons.api.IDeviceAdapterRepository.class)) {
      final var bean = new de.fenbetia.desktopclient.core.device.manager.DeviceManager(
          builder.get(de.fenbetia.rx.store.Store.class, "!store"),
          builder.get(de.fenbetia.dc.commons.api.IConnectionApprovalHandler.class, "!connectionApprovalHandler"),
          builder.get(de.fenbetia.desktopclient.core.recording.event.RecordingEventMapper.class, "!recordingEventMapper"),
          builder.get(de.fenbetia.desktopclient.core.device.DeviceMapper.class, "!deviceMapper"),
          builder.get(de.fenbetia.desktopclient.model.patient.PatientDataMapper.class, "!patientDataMapper"),
          builder.get(de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider.class, "!propertiesProvider"),
          builder.get(de.fenbetia.desktopclient.job.JobRepository.class, "!jobRepository"),
          builder.list((Type) de.fenbetia.desktopclient.core.device.manager.policy.IDevicePolicy.class));
      builder.register(bean);
    }
  }
}
