/*
 * Drives one serial-attached recorder through a WrapperIntegrationSupport facade: each public
 * operation takes the instance lock, calls the facade, and sleeps in a finally block so that the
 * next command from any thread reaches the device only after a pause. Connection handling is
 * explicit: connect opens the connection and, on failure, closes and reopens it once, while
 * clearDevice and readCommonInfo force their own close and reopen. readCommonInfo copies recorder
 * data into the connection's device information, and readMeasurements later attaches that same
 * information object to each downloaded recording, so reading common info first keeps recordings
 * tagged with current device data.
 */
package de.fenbetia.dc.ecg.gtm;

import de.fenbetia.dc.commons.api.driver.IDeviceDriver;
import de.fenbetia.dc.commons.api.driver.Operation;
import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.dc.commons.internal.ICommand;
import de.fenbetia.dc.ecg.gtm.domain.ECGDeviceInformation;
import de.fenbetia.dc.ecg.gtm.domain.ECGJobConfiguration;
import de.fenbetia.dc.ecg.gtm.domain.ECGRecorder;
import de.fenbetia.dc.ecg.gtm.domain.ECGRecording;
import de.fenbetia.dc.ecg.gtm.domain.FwUpdatePossibleResult;
import de.fenbetia.dc.ecg.gtm.domain.FwUpdateResult;
import de.fenbetia.dc.ecg.gtm.domain.PatientData;

import java.lang.foreign.MemorySegment;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;

/**
 * Driver implementation for the Getemed ECG device.
 * This driver uses a native library that handles the actual serial communication and some conversions.
 * <p>
 * All public methods are <em>synchronized</em> to prevent concurrent serial-port access from multiple
 * threads. A short delay after each access gives the device time to recover before the next command.
 */
public class GetemedECGDriver implements IDeviceDriver<USBPort> {

    private static final Logger LOGGER = LoggerFactory.getLogger(GetemedECGDriver.class);
    /**
     * Pause in milliseconds between the close and the reopen that clearDevice performs after
     * wiping the recorder.
     */
    public static final int TIMEOUT_RECONNECT = 200;
    /**
     * Minimum delay after each public API call to avoid concurrent serial-port access.
     */
    private static final int SEQUENTIAL_ACCESS_DELAY_MS = 25;
    /**
     * Separator of the device list string returned by the facade's discoverDevices.
     */
    public static final String COMMA = ",";
    /** Delay before calling close during repair. */
    private static final int DELAY_BEFORE_REPAIR_MS = 500;
    /** Delay after close during repair before re-open. */
    private static final int DELAY_AFTER_REPAIR_MS = 500;

    /**
     * All native work goes through this instance; the no-argument constructor takes it from
     * WrapperIntegrationSupport.get(), and the other constructor lets a caller supply it.
     */
    private WrapperIntegrationSupport facade;

    public GetemedECGDriver() {
        super();
        this.facade = WrapperIntegrationSupport.get();
    }

    public GetemedECGDriver(WrapperIntegrationSupport facade) {
        super();
        this.facade = facade;
    }

    /**
     * Waits for {@value #SEQUENTIAL_ACCESS_DELAY_MS} ms after a serial port access to give
     * the device time to finish processing and to prevent concurrent access from other threads.
     */
    private void delayAfterAccess() {
        // Called from the finally blocks of synchronized methods, so the sleep runs while the lock
        // is still held: a second caller blocked on the monitor cannot start its command until at
        // least 25 ms after the previous one ended, even when that one threw.
        try {
            TimeUnit.MILLISECONDS.sleep(SEQUENTIAL_ACCESS_DELAY_MS);
        } catch (InterruptedException e) {
            // The interrupt is not raised as an exception, because callers are in finally blocks;
            // restoring the flag lets the calling thread still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Closes the current connection, suppressing any {@link CommunicationException}.
     */
    private void safeClose() {
        try {
            // Close failures are only logged, so callers that close as part of a reset (repair,
            // clearDevice, readCommonInfo, disconnect) always go on to their next step.
            facade.closeConnection();
        } catch (CommunicationException e) {
            LOGGER.warn("Close connection failed: {}", e.getMessage());
        }
    }

    public synchronized List<String> discover() {
        try {
            String discovered = facade.discoverDevices();

            // Null or blank output means no device, and an empty immutable list is returned rather
            // than a list holding one empty string.
            if (discovered == null || discovered.isBlank()) {
                return List.of();
            } else {
                // Entries are split on commas without trimming, so "A,B" yields ["A", "B"] and "A,
                // B" yields ["A", " B"]; String.split drops trailing empty entries, so "A," yields
                // just ["A"].
                return List.of(discovered.split(COMMA));
            }
        } finally {
            delayAfterAccess();
        }
    }

    public synchronized boolean connect(ECGDeviceConnection connection) {
        try {
            LOGGER.debug("Connecting to {}", connection.getPort().getSystemPath());
            // The connection argument supplies only the port path for logging; the facade opens
            // the connection itself.
            boolean successful = facade.openConnection();
            if (!successful) {
                // A single repair attempt follows a failed open, and its result, true or false,
                // becomes the return value.
                successful = repair(connection);
            }
            LOGGER.debug("Connection to {} established: {}.", connection.getPort().getSystemPath(), successful);
            return successful;
        } catch (InterruptedException e) {
            LOGGER.debug("Connect attempt interrupted for {}.", connection.getPort().getSystemPath(), e);
            Thread.currentThread().interrupt();
            return false;
        } catch (CommunicationException e) {
            LOGGER.warn("Connection failed: {}", e.getMessage());
            return false;
        } finally {
            delayAfterAccess();
        }
    }

    /**
     * Repairs a failed connection by disconnecting and reconnecting. Delay before calling close.
     *
     * @param connection the failed connection to repair
     * @return true if the reconnect succeeded
     */
    private boolean repair(ECGDeviceConnection connection) throws InterruptedException {
        LOGGER.warn("Failed to connect ECG at {}.", connection.getPort().getSystemPath());
        // previous connection to the device is closed.
        LOGGER.debug("Calling disconnect to repair state. Waiting {} ms", DELAY_BEFORE_REPAIR_MS);
        // The total wait around the close is about 1 s (500 ms before, 500 ms after), plus the 25
        // ms that connect adds afterwards; these sleeps pass InterruptedException up to connect.
        Thread.sleep(DELAY_BEFORE_REPAIR_MS);
        safeClose();
        Thread.sleep(DELAY_AFTER_REPAIR_MS);
        LOGGER.info("Disconnected {}. Try connect", connection.getPort().getSystemPath());
        // Only one retry; a second failure is returned as false without further attempts.
        return facade.openConnection();
    }

    public synchronized ECGRecording readMeasurements(ECGDeviceConnection connection, PatientData patientData,
                                                      Path targetDirectoryPath, String targetFileBaseName, String referenceToken) throws CommunicationException {
        try {
            // Joins directory and base name, so "/data/out" and "rec1" give "/data/out/rec1"; the
            // native side receives this base path, not a full file name.
            Path targetBaseFilePath = Path.of(targetDirectoryPath.toString(), targetFileBaseName);

            MemorySegment recordingBaseFilePath = facade.segmentForString(targetBaseFilePath.toString());
            MemorySegment patientDataSegment = facade.segmentForString(patientData);
            MemorySegment referenceTokenSegment = facade.segmentForString(referenceToken);
            // Taken before the native call, so importedAt and importFinishedAt bracket the whole
            // download and conversion.
            LocalDateTime tsStart = LocalDateTime.now();
            ECGRecording recording = facade.readMeasurementsAndConvert(recordingBaseFilePath, patientDataSegment, referenceTokenSegment);
            recording.setImportedAt(tsStart);
            recording.setImportFinishedAt(LocalDateTime.now());
            // Attaches the connection's device information object, which readCommonInfo fills;
            // without an earlier readCommonInfo it carries whatever values it held before.
            recording.setDeviceInformation((ECGDeviceInformation) connection.getDeviceInformation());
            return recording;
        } finally {
            delayAfterAccess();
        }
    }

    public synchronized boolean clearDevice() {
        try {
            LOGGER.debug("Clearing device");
            // A false result ends the call with false and leaves the connection as it was, with no
            // close and reopen.
            boolean result = facade.clearRecorder();
            if (!result) {
                LOGGER.warn("Clearing device failed.");
                return false;
            }
            LOGGER.debug("Device has been cleared.");

            // force a close+open after clearing
            LOGGER.debug("Closing connection");
            // After a successful clear the connection is always cycled: close, wait
            // TIMEOUT_RECONNECT (200 ms), then open.
            safeClose();

            try {
                TimeUnit.MILLISECONDS.sleep(TIMEOUT_RECONNECT);
            } catch (InterruptedException e) {
                LOGGER.debug("Reconnect delay interrupted during clearDevice.", e);
                Thread.currentThread().interrupt();
            }

            LOGGER.debug("Opening connection");
            // A failed reopen is only logged; the method still returns true because the clear
            // itself succeeded.
            if (!facade.openConnection()) {
                LOGGER.warn("Opening connection failed.");
            }
            return true;
        } finally {
            delayAfterAccess();
        }
    }

    public synchronized void startOrStopRecording() {
        try {
            facade.startOrStopRecording();
        } finally {
            delayAfterAccess();
        }
    }

    public synchronized boolean prepare(ECGJobConfiguration configuration) throws CommunicationException {
        try {
            try {
                // The configuration is converted to a native string before the call; a conversion
                // error surfaces as JacksonException and is mapped below.
                boolean result = facade.prepareDevice(facade.segmentForString(configuration));
                if (!result) {
                    // The method never returns false: a refused preparation becomes
                    // DEVICE_PREPARATION_FAILED and a conversion error becomes
                    // JOB_DATA_CONVERSION_FAILED.
                    throw new CommunicationException(CommunicationException.ERROR.DEVICE_PREPARATION_FAILED);
                }
                return true;
            } catch (JacksonException e) {
                LOGGER.warn(e.getMessage(), e);
                throw new CommunicationException(CommunicationException.ERROR.JOB_DATA_CONVERSION_FAILED);
            }
        } finally {
            delayAfterAccess();
        }
    }

    public synchronized FwUpdatePossibleResult fwUpdatePossible(String pathToBinary, String lastCriticalUpdate) {
        try {
            return facade.fwUpdatePossible(pathToBinary, lastCriticalUpdate);
        } finally {
            delayAfterAccess();
        }
    }

    public synchronized FwUpdateResult fwUpdate(String pathToBinary) {
        try {
            return facade.fwUpdate(pathToBinary);
        } finally {
            delayAfterAccess();
        }
    }

    public synchronized boolean disconnect() {
        try {
            // Returns true even when closing failed, since safeClose only logs the error.
            safeClose();
            return true;
        } finally {
            delayAfterAccess();
        }
    }

    public synchronized void beep(ECGDeviceConnection deviceConnection) throws CommunicationException {
        try {
            facade.beep();
        } finally {
            delayAfterAccess();
        }
    }

    public synchronized ECGRecorder readCommonInfo(ECGDeviceConnection deviceConnection) throws CommunicationException {
        try {
            // always start with a closed connection
            safeClose();

            // fetch data
            facade.openConnection();
            // Data is read only after the forced close and reopen above, so every call starts from
            // a freshly opened connection.
            ECGRecorder recorderData = facade.getRecorderData();

            // set common infos
            ECGDeviceInformation deviceInformation = deviceConnection.getDeviceInformation();
            // Every field is copied into the connection's device information, which
            // readMeasurements later attaches to recordings; GTMECGV1Adapter derives the profile
            // from the whole recorder record.
            deviceInformation.setProfile(GTMECGV1Adapter.ecgDeviceProfile(recorderData));
            deviceInformation.setSerialNumber(recorderData.getSerialNumber());
            deviceInformation.setTime(recorderData.getRecorderTime());
            deviceInformation.setMeasurementCount(recorderData.getNumberOfEcg());
            deviceInformation.setFirmwareVersion(recorderData.getFirmwareVersion());
            deviceInformation.setHardwareVersion(recorderData.getHardwareVersion());
            deviceInformation.setDeviceState(recorderData.getRecorderState());
            deviceInformation.setConfig(recorderData.getConfig());
            deviceInformation.setRecordTimeInMinutes(recorderData.getRecordTimeInMinutes());
            deviceInformation.setPacemaker(recorderData.getPacemaker());
            deviceInformation.setRecording(recorderData.isRecording());
            deviceInformation.setReferenceToken(recorderData.getReferenceToken());
            deviceInformation.setBatteryLevelPercentage(recorderData.getBatteryValueInPercentage());
            deviceInformation.setRecordingDaysAtCurrentCharge(recorderData.getRecordingDaysAtCurrentCharge());
            deviceInformation.setRecordingDaysAtMaximumCharge(recorderData.getRecordingDaysAtMaximumCharge());
            deviceInformation.setRecordingDaysFromLookupTable(recorderData.isRecordingDaysFromLookupTable());
            return recorderData;
        } finally {
            delayAfterAccess();
        }
    }

    @Override
    public Map<Operation, ICommand> getCommands() {
        // No command objects are offered; all device operations go through this driver's own
        // methods.
        return Map.of();
    }

    @Override
    public ICommand getCommand(Operation operation) {
        return null;
    }
}
