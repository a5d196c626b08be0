/*
 * Connects the device framework to the ECG recorders. init checks that the platform is supported
 * and loads the native wrapper library, and the port discovery turns the driver's device list into
 * ports. Each device operation first demands an active connection, then runs the matching driver
 * call through that connection's asynchronous execution with the standard state hint. One driver
 * instance is shared by the adapter, its connection factory and its discovery, and shutdown
 * disconnects it before releasing the wrapper. The static ecgDeviceProfile maps recorder details
 * to a device profile, choosing its identifier from the reported device type.
 */
package de.fenbetia.dc.ecg.gtm;

import de.fenbetia.dc.commons.api.DeviceType;
import de.fenbetia.dc.commons.api.IConnectionApprovalHandler;
import de.fenbetia.dc.commons.api.IDeviceAndCableListener;
import de.fenbetia.dc.commons.api.domain.DeviceJobConfiguration;
import de.fenbetia.dc.commons.api.exception.NoDevicePresentException;
import de.fenbetia.dc.commons.internal.AbstractDeviceAdapter;
import de.fenbetia.dc.commons.internal.IActivePortWatch;
import de.fenbetia.dc.commons.internal.IPortDiscovery;
import de.fenbetia.dc.commons.internal.PlatformSupport;
import de.fenbetia.dc.ecg.gtm.domain.ECGDeviceInformation;
import de.fenbetia.dc.ecg.gtm.domain.ECGDeviceProfile;
import de.fenbetia.dc.ecg.gtm.domain.ECGJobConfiguration;
import de.fenbetia.dc.ecg.gtm.domain.ECGRecorder;
import de.fenbetia.dc.ecg.gtm.domain.ECGRecording;
import de.fenbetia.dc.ecg.gtm.domain.FwUpdatePossibleResult;
import de.fenbetia.dc.ecg.gtm.domain.FwUpdateResult;
import de.fenbetia.dc.ecg.gtm.domain.PatientData;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.nio.file.Path;

public class GTMECGV1Adapter extends AbstractDeviceAdapter<USBPort, GTMECGV1Adapter, ECGDeviceConnection> {

    private static final String ADAPTER_DEVICE_TYPE = "HeartX ECG";

    public static final String KEY = "gtm.ecg.v1";

    // device type reported by recorders that produce EDF recordings
    private static final String EDF_DEVICE_TYPE_KEY = "HXR IEM-Brazil";

    /**
     * Set only when init loads the wrapper itself; if the library was already loaded it keeps its
     * previous value, which is null on a fresh adapter.
     */
    private String driverVersion;

    /**
     * Declared before the factory and discovery so that both receive this instance; reordering
     * these initializers would hand them null.
     */
    protected GetemedECGDriver ecgDriver = new GetemedECGDriver();
    protected ECGDeviceConnectionFactory connectionFactory = new ECGDeviceConnectionFactory(ecgDriver);
    protected final ECGDeviceDiscovery portDiscovery = new ECGDeviceDiscovery(ecgDriver);
    protected WrapperIntegrationSupport wrapperIntegrationSupport = WrapperIntegrationSupport.get();

    public GTMECGV1Adapter(IDeviceAndCableListener deviceAndCableListener, IConnectionApprovalHandler connectionApprovalHandler) {
        super(deviceAndCableListener, connectionApprovalHandler);
    }

    @Override
    public void shutdown() {
        logger.info("ECG adapter shutdown: disconnecting driver and shutting down native wrapper.");
        // A failing disconnect is only logged, so the wrapper is still shut down and the
        // connection state is still cleared.
        try {
            ecgDriver.disconnect();
        } catch (final RuntimeException e) {
            logger.warn("ECG driver disconnect during shutdown: {}", e.getMessage());
        }
        wrapperIntegrationSupport.shutdown();
        connections.clear();
        connection = null;
        logger.info("ECG adapter shutdown complete.");
    }

    /**
     * Reports whether the hardware device integration is enabled, i.e. whether the native wrapper library is loaded.
     *
     * @return true if the native wrapper library is loaded
     */
    public boolean isDeviceIntegrationEnabled() {
        // Queries the instance returned by get() rather than the wrapperIntegrationSupport field,
        // so a replaced field value does not affect this answer.
        return WrapperIntegrationSupport.get().libraryLoaded();
    }

    @Override
    public void init() throws PlatformSupport.UnsupportedPlatformException {
        logger.info("Initializing ECG adapter for HeartX devices...");
        platformSupport.addPlatformSupport(PlatformSupport.OS.WINDOWS, PlatformSupport.ARCH.AMDx86);
        platformSupport.addPlatformSupport(PlatformSupport.OS.MAC, PlatformSupport.ARCH.MACx86);
        platformSupport.addPlatformSupport(PlatformSupport.OS.MAC, PlatformSupport.ARCH.AARCH64);
        // The three supported platform combinations are registered first, so that assertPlatform
        // can compare the running system against them.
        PlatformSupport.Platform platform = platformSupport.assertPlatform();
        logger.info("Platform: {} {}", platform.getOs(), platform.getArchitecture());

        try {
            // Loading is skipped when the library is already loaded, so repeated init calls do not
            // load it twice.
            if (! wrapperIntegrationSupport.libraryLoaded()) {
                driverVersion = wrapperIntegrationSupport.initWrapperIntegration(platform, getTmpDir());
                logger.info("ECG adapter initialized. Driver version: {}", driverVersion);
            } else {
                logger.info("ECG adapter initialized. Library already loaded.");
            }
        } catch (WrapperIntegrationSupport.GTMWrapperLoadingFailedException e) {
            logger.warn("ECG adapter initialization failed.", e);
            // Load failures surface as an unsupported platform, carrying the original cause and
            // the running OS name and architecture.
            throw new PlatformSupport.UnsupportedPlatformException(e, System.getProperty("os.name"), System.getProperty("os.arch"));
        }
    }

    /**
     * Helper method to get the active connection or throw exception if not present.
     *
     * @throws NoDevicePresentException if no active connection is present
     */
    private ECGDeviceConnection requireActiveConnection() throws NoDevicePresentException {
        // Every device operation below starts here, so none of them runs any driver code when no
        // connection is active.
        final var connection = getActiveConnection();
        if (connection == null) {
            throw new NoDevicePresentException(ADAPTER_DEVICE_TYPE);
        }
        return connection;
    }

    /**
     *  Queries whether a firmware update is possible for the device.
     *
     * @return the result of the firmware update check
     * @throws NoDevicePresentException if there is no devicePresent
     */
    public Single<FwUpdatePossibleResult> fwUpdatePossible(String pathToBinary, String lastCriticalUpdate)  throws NoDevicePresentException {
        final var connection = requireActiveConnection();
        return connection.execAsyncSingle(() -> connection.getDriver().fwUpdatePossible(pathToBinary, lastCriticalUpdate), IDeviceAndCableListener.STATE_HINT.STANDARD);
    }

    /**
     * Initiates the firmware update on the device.
     *
     * @param pathToBinary Absolute path to the new firmware binary
     * @return the result of the firmware update
     * @throws NoDevicePresentException if there is no devicePresent
     */
    public Single<FwUpdateResult> fwUpdate(String pathToBinary) throws NoDevicePresentException {
        final var connection = requireActiveConnection();
        return connection.execAsyncSingle(() -> connection.getDriver().fwUpdate(pathToBinary),
                IDeviceAndCableListener.STATE_HINT.STANDARD);
    }

    /**
     * Clears the memory of the device.
     *
     * @return TRUE if the memory is cleared, FALSE otherwise
     * @throws NoDevicePresentException if there is no devicePresent
     */
    public Single<Boolean> clearDevice() throws NoDevicePresentException {
        final var connection = requireActiveConnection();
        return connection.execAsyncSingle(() -> connection.getDriver().clearDevice(),
                IDeviceAndCableListener.STATE_HINT.STANDARD);
    }

    /**
     * Disconnects the USB connection to the device.
     *
     * @return TRUE if the connection was closed successfully, FALSE otherwise
     * @throws NoDevicePresentException if there is no devicePresent
     */
    public boolean disconnect() throws NoDevicePresentException {
        final var connection = requireActiveConnection();
        // Unlike the other operations, this calls the driver directly on the calling thread and
        // returns its result, instead of going through the connection's asynchronous execution.
        return connection.getDriver().disconnect();
    }

    /**
     * This method is usually to get information about the device
     *
     * @return a single of the device information or exception in case of errors
     */
    @Override
    public Single<ECGDeviceInformation> readSettings() throws NoDevicePresentException {
        final var connection = requireActiveConnection();
        return connection.execAsyncSingle(() -> {
                // The recorder that readCommonInfo returns is ignored here; the emitted value is
                // the connection's device information, read after that call.
                connection.getDriver().readCommonInfo(connection);
                return connection.getDeviceInformation();
        }, IDeviceAndCableListener.STATE_HINT.STANDARD);
    }

    /**
     * @return the GTM ECG driver's version as string
     */
    public String getDriverVersion() {
        return driverVersion;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public IPortDiscovery<USBPort> portDiscovery() {
        // Returns the single discovery created with the adapter, so its remembered port list
        // persists across discovery runs.
        return portDiscovery;
    }

    @Override
    public void cableStateChanged(String systemPortPath, boolean connected) {
        // do nothing here, the driver does everything by itself
    }

    @Override
    public IActivePortWatch<ECGDeviceConnection> newPortWatch(USBPort port) {
        // A new watch is created on every call; nothing here caches it.
        return new USBActivePortWatch(port, this);
    }


    /**
     * Toggle the recorder btw on or off.
     * @return completes when the toggle was executed
     * @throws NoDevicePresentException if not even the current device is present
     */
    public Completable startOrStopRecording() throws NoDevicePresentException {
        final var connection = requireActiveConnection();
        return connection.execAsyncCompletable(() -> {
            connection.getDriver().startOrStopRecording();
            // The lambda's result is a fixed true, whatever the driver call did.
            return true;
        }, IDeviceAndCableListener.STATE_HINT.STANDARD);
    }

    /**
     * Prepares the connected ECG device for the next measurement.
     *
     * @param configuration ECG device job configuration
     * @return completes when the preparation was executed
     * @throws NoDevicePresentException if not even the current device is present
     */
    @Override
    public <T extends DeviceJobConfiguration> Completable prepare(T configuration) throws NoDevicePresentException {
        final var connection = requireActiveConnection();
        // The cast sits inside the lambda, so a configuration of another DeviceJobConfiguration
        // subtype fails with ClassCastException only when the job runs, not when prepare is
        // called.
        return connection.execAsyncCompletable(() -> connection.getDriver().prepare((ECGJobConfiguration) configuration),
                IDeviceAndCableListener.STATE_HINT.STANDARD);
    }

    /**
     * Reads the most recent recording from an ECG device.
     *
     * @param targetFileBaseName base file name to store the data
     * @param targetDirectoryPath directory to export the resulting files
     * @param patientData data of the patient passed to the driver for the readout
     * @param referenceToken token used for the reference id of the recording
     * @return a single of the read recording
     * @throws NoDevicePresentException if there is no device present
     */
    public Single<ECGRecording> readMeasurement(final PatientData patientData, Path targetDirectoryPath, String targetFileBaseName, String referenceToken) throws NoDevicePresentException {
        final var connection = requireActiveConnection();

        logger.debug("Refreshing ECG device information before readout.");

        // refresh the device information
        ECGRecorder recorder = connection.getDriver().readCommonInfo(connection);
        // The refresh above runs synchronously on the calling thread before any job is built, so a
        // null recorder makes this method itself throw rather than the returned Single.
        if (recorder == null) {
            throw new NoDevicePresentException(ADAPTER_DEVICE_TYPE);
        }

        // A recorder that is still recording is only logged here; this method sends no stop
        // command itself.
        if (recorder.isRecording()) {
            logger.info("Recorder is in recording mode. Recording will be stopped.");
        }

        // The readout runs through the connection's asynchronous execution with the standard hint,
        // and the Single yields the driver's ECGRecording.
        return connection.execAsyncSingle(() -> connection.getDriver().readMeasurements(connection, patientData, targetDirectoryPath, targetFileBaseName, referenceToken),
                IDeviceAndCableListener.STATE_HINT.STANDARD);
    }


    /**
     * Translates the recorder information of this adapter into an ECG device profile of our device manager SDK
     *
     * @param recorder the recorder information of the connected device
     * @return the adapted device profile
     */
    public static ECGDeviceProfile ecgDeviceProfile(ECGRecorder recorder) {
        ECGDeviceProfile deviceProfile = new ECGDeviceProfile();

        // Each profile gets its own new driver instance, separate from any adapter's shared
        // ecgDriver.
        deviceProfile.setDeviceDriver(new GetemedECGDriver());

        DeviceType deviceType = new DeviceType();
        deviceType.setDescription("Getemed ECG device");
        // The hardware revision is always 1 and the description is fixed; only the name comes from
        // the recorder.
        deviceType.setHardwareRevision(1);
        deviceType.setName(recorder.getDeviceType());
        deviceProfile.setDeviceType(deviceType);

        // This is an exact, case-sensitive match on the type string: only recorders reporting
        // EDF_DEVICE_TYPE_KEY get the edf identifier. Every other type, including a differently
        // cased one, gets the ai identifier.
        if (recorder.getDeviceType().equals(EDF_DEVICE_TYPE_KEY)) {
            deviceProfile.setIdentifier("de.getemed.ecg.edf");
        } else {
            deviceProfile.setIdentifier("de.getemed.ecg.ai");
        }

        return deviceProfile;
    }

}
