/*
 * The standard operations of a recorder driver, each run on a connection that is already locked
 * and open.
 */
package de.fenbetia.dc.commons.api.driver.v1;

import de.fenbetia.dc.commons.api.AbstractDeviceConnection;
import de.fenbetia.dc.commons.api.AbstractDeviceInformation;
import de.fenbetia.dc.commons.api.domain.DeviceJobConfiguration;
import de.fenbetia.dc.commons.api.domain.RecordingEvent;
import de.fenbetia.dc.commons.api.driver.IDeviceDriver;
import de.fenbetia.dc.commons.internal.IDeviceAdapter;
import de.fenbetia.dc.commons.internal.IPhysicalPort;

import io.reactivex.rxjava3.core.Flowable;

import java.time.LocalDateTime;

/**
 * Eleven of the twelve operations take the connection to work on; prepareDevice takes only the job
 * configuration. Most operations report their outcome as a boolean. readSettings and
 * readMeasurementCount hand back values read from the device, and readAdditionalData returns raw
 * bytes.
 */
public interface IStandardDriver<P extends IPhysicalPort, A extends IDeviceAdapter, C extends AbstractDeviceConnection>
    extends IDeviceDriver<P> {

    AbstractDeviceInformation readSettings(C connection);

    Integer readMeasurementCount(C connection);

    /**
     * Events arrive as a Flowable stream rather than a list. Since BPMeasurement extends
     * RecordingEvent, blood pressure measurements fit this element type.
     */
    Flowable<RecordingEvent> readMeasurements(C connection);

    boolean switchBaudRate(C connection);

    boolean clearDevice(C connection);

    boolean prepareDevice(DeviceJobConfiguration configuration);

    boolean setTimeAndDate(C connection, LocalDateTime timeAndDate);

    boolean writePatientKey(C connection, String key);

    boolean writeLicense(C connection, String licenseKey);

    boolean resetLicense(C connection);

    boolean writeAdditionalData(C connection, byte[] payload);

    byte[] readAdditionalData(C connection);
}
