/*
 * Keeps track of the medical devices attached to the desktop client and turns their events into
 * store actions, while offering Rx operations that talk to them. Each injected policy supplies a
 * device adapter, and start() registers those adapters with the inherited communication manager
 * before device auto-detection begins. The detection callbacks (deviceDetected,
 * deviceConnectionLost, cableStateChanged, connectionStateChanged) keep the connectedDevices map,
 * keyed by connection UUID, in step with the hardware and dispatch connect, disconnect, cable and
 * busy actions. Public operations such as readMeasurements, readSettings, prepareDevice,
 * resetDevice and the firmware calls find the live connection through the Device's connection
 * UUID. They then branch on the connection or adapter type: the MOB blood-pressure adapter or the
 * GTM ECG adapter.
 */
package de.fenbetia.desktopclient.core.device.manager;

import de.fenbetia.dc.bp.IEMBPV1Adapter;
import de.fenbetia.dc.bp.internal.IEMMobDeviceConnection;
import de.fenbetia.dc.commons.api.AbstractDeviceConnection;
import de.fenbetia.dc.commons.api.DeviceCommunicationManager;
import de.fenbetia.dc.commons.api.IConnectionApprovalHandler;
import de.fenbetia.dc.commons.api.IDeviceAndCableListener;
import de.fenbetia.dc.commons.api.domain.DeviceJobConfiguration;
import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.dc.commons.api.exception.NoDevicePresentException;
import de.fenbetia.dc.commons.api.exception.StopDeviceDetectionFailedException;
import de.fenbetia.dc.commons.internal.IDeviceAdapter;
import de.fenbetia.dc.commons.internal.PlatformSupport;
import de.fenbetia.dc.ecg.gtm.ECGDeviceConnection;
import de.fenbetia.dc.ecg.gtm.GTMECGV1Adapter;
import de.fenbetia.dc.ecg.gtm.domain.ECGDeviceInformation;
import de.fenbetia.dc.ecg.gtm.domain.ECGRecording;
import de.fenbetia.dc.ecg.gtm.domain.PatientData;
import de.fenbetia.depositbox.BlobFileReference;
import de.fenbetia.desktopclient.core.cable.effect.connect.CableConnectedAction;
import de.fenbetia.desktopclient.core.cable.effect.disconnect.CableDisconnectedAction;
import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.DeviceClass;
import de.fenbetia.desktopclient.core.device.DeviceMapper;
import de.fenbetia.desktopclient.core.device.effect.connect.DeviceConnectedAction;
import de.fenbetia.desktopclient.core.device.effect.connect.DeviceDisconnectedAction;
import de.fenbetia.desktopclient.core.device.information.abpm.AbpmDeviceInformationMapper;
import de.fenbetia.desktopclient.core.device.information.ecg.ECGDeviceInformationMapper;
import de.fenbetia.desktopclient.core.device.information.effect.change.DeviceInformationChangeAction;
import de.fenbetia.desktopclient.core.device.manager.policy.IDevicePolicy;
import de.fenbetia.desktopclient.core.device.type.DeviceTypeName;
import de.fenbetia.desktopclient.core.hxhapi.firmware.FirmwareMetadata;
import de.fenbetia.desktopclient.core.notification.Notification;
import de.fenbetia.desktopclient.core.notification.actions.NotificationAction;
import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;
import de.fenbetia.desktopclient.core.recording.event.RecordingEventMapper;
import de.fenbetia.desktopclient.core.recording.event.ReturnCode;
import de.fenbetia.desktopclient.core.recording.event.ecg.EcgRecordingEvent;
import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.exam.EcgExamSettings;
import de.fenbetia.desktopclient.model.job.exam.ExamSettings;
import de.fenbetia.desktopclient.model.patient.PatientDataMapper;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.GracefulShutdownTask;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Registered as a single injected component that serves as the communication manager, the listener
 * for device and cable events, the data listener and a shutdown task. Each policy adapter is built
 * with this instance as its listener, so all callbacks come back here.
 */
@Component
public class DeviceManager extends DeviceCommunicationManager implements IDeviceAndCableListener, AbstractDeviceConnection.DataReceivedListener, GracefulShutdownTask {
    /**
     * The shutdown mechanism reads these two values through shutdownOrder() and shutdownTimeout()
     * and decides what they mean.
     */
    public static final int SHUTDOWN_ORDER = 200;
    public static final Duration SHUTDOWN_TIMEOUT = Duration.ofSeconds(10L);
    /**
     * deviceDetected ignores any connection whose profile type label does not map to one of these
     * values. A label that maps to nothing becomes null, and an EnumSet never contains null, so
     * such devices are ignored as well.
     */
    private static final Set<DeviceTypeName> SUPPORTED_DEVICETYPES = EnumSet.of(DeviceTypeName.HXR_EDF, DeviceTypeName.HXR_KI, DeviceTypeName.HXR_HOLTER, DeviceTypeName.MOB);
    /**
     * Keyed by the concrete policy class, so a second instance of the same class is rejected by
     * registerPolicy. getPolicyForJob searches its values.
     */
    private final Map<Class, IDevicePolicy> policies = new HashMap<>();
    /**
     * Injected list of every IDevicePolicy bean. Only start() reads it, when it copies each entry
     * into policies.
     */
    private final List<IDevicePolicy<?>> registeredPolicies;
    private final DeviceMapper deviceMapper;
    private final ApplicationPropertiesProvider propertiesProvider;
    private final RecordingEventMapper recordingEventMapper;
    private final PatientDataMapper patientDataMapper;
    private final JobRepository jobRepository;
    /**
     * Every state change this manager sees leaves it as an action dispatched to this store. No
     * other output channel is used.
     */
    protected Store store;
    protected IConnectionApprovalHandler connectionApprovalHandler;

    /**
     * UUID (connection), AbstractDeviceConnection
     */
    protected Map<String, AbstractDeviceConnection> connectedDevices = Collections.synchronizedMap(new HashMap<>());

    /**
     * Only stores collaborators. No adapter is registered and no detection runs until start() is
     * called.
     */
    public DeviceManager(Store store, IConnectionApprovalHandler connectionApprovalHandler, RecordingEventMapper recordingEventMapper, DeviceMapper deviceMapper, PatientDataMapper patientDataMapper, ApplicationPropertiesProvider propertiesProvider, JobRepository jobRepository, List<IDevicePolicy<?>> registeredPolicies) {
        this.store = store;
        this.connectionApprovalHandler = connectionApprovalHandler;
        this.recordingEventMapper = recordingEventMapper;
        this.deviceMapper = deviceMapper;
        this.patientDataMapper = patientDataMapper;
        this.propertiesProvider = propertiesProvider;
        this.jobRepository = jobRepository;
        this.registeredPolicies = registeredPolicies;
    }

    /**
     * Calling it twice is harmless because the running state of the detection service is checked
     * first.
     */
    public void start() {
        if (isRunning()) {
            logger.warn("FlowDeviceManager.start() called while already running; ignoring");
            return;
        }
        // Policies must be registered before detection starts, so that every adapter is in place
        // when the first device is reported.
        registeredPolicies.forEach(this::registerPolicy);
        startDeviceAutoDetectionService();
    }

    public IConnectionApprovalHandler getConnectionApprovalHandler() {
        return this.connectionApprovalHandler;
    }

    /**
     * The class is put into the policies map before the adapter is initialised. A policy whose
     * adapter fails to initialise therefore still counts as registered, and registering it again
     * is ignored as a duplicate.
     */
    public void registerPolicy(IDevicePolicy policy) {
        String policyKey = policy.getClass().getSimpleName();
        logger.debug("Registering {}", policyKey);
        if (policies.containsKey(policy.getClass())) {
            logger.warn("{} already registered", policyKey);
            return;
        }
        policies.put(policy.getClass(), policy);
        try {
            // The policy builds its adapter with this manager as the callback target, and the
            // inherited register method adds it to the adapters that detection uses.
            register(policy.initAdapter(this));
            logger.info("Registered {}", policyKey);
        } catch (PlatformSupport.UnsupportedPlatformException e) {
            logger.warn("Platform not supported for {}: {}", policyKey, e.getMessage());
        } catch (IOException e) {
            logger.error("Failed to initialize {}: {}", policyKey, e.getMessage(), e);
        }
    }


    /**
     * Delegates to the inherited detection service, which is also the guard in start().
     */
    public boolean isRunning() {
        return this.deviceDetectionService.isRunning();
    }

    /**
     * A failure to stop is only logged, so callers cannot tell whether detection really stopped.
     */
    public void stop() {
        try {
            this.stopDeviceAutoDetectionService();
        } catch (StopDeviceDetectionFailedException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void shutdown() {
        // After the inherited shutdown the UUID map is emptied. From then on getConnection returns
        // null, and every operation falls back to its no-connection result.
        super.shutdown();
        clearConnections();
    }

    @Override
    public int shutdownOrder() {
        return SHUTDOWN_ORDER;
    }

    @Override
    public Duration shutdownTimeout() {
        return SHUTDOWN_TIMEOUT;
    }

    public IEMBPV1Adapter getBPAdapter() {
        // Looks the adapter up by its registration key. The cast throws ClassCastException if a
        // different adapter type sits under that key.
        return (IEMBPV1Adapter) this.getAdapters().get("iem.bp.v1");
    }

    @SuppressWarnings("unchecked")
    public <T extends AbstractDeviceConnection> T getConnection(Device device) {
        return (T) this.connectedDevices.get(device.getConnectionUuid());
    }

    @Override
    public void error(AbstractDeviceConnection.CommunicationExceptionEvent event, AbstractDeviceConnection deviceConnection) {
        CommunicationException.ERROR error = event.getException().getCode();
        if (error == CommunicationException.ERROR.CONNECTION_LOST) {
            logger.info("Device: connection lost");
        } else {
            logger.error("Error during device communication: {}", event.getException().getMessage(), event.getException());
            // The null check must come first, because a switch over a null enum in
            // getLocalisationForError would throw NullPointerException.
            if (error == null) {
                store.dispatch(new NotificationAction(Notification.builder().message(event.getException().getMessage()).build()));
            } else {
                store.dispatch(new NotificationAction(Notification.builder().message(getLocalisationForError(error)).build()));
            }
        }
    }

    /**
     * The switch has no default, so it covers every constant of the enum, and adding a constant
     * without a case here stops compilation. A null argument throws NullPointerException.
     */
    public static String getLocalisationForError(CommunicationException.ERROR error) {
        return switch (error) {
            case DEVICE_HAS_TO_BE_CLEARED -> I18n.$("Device action clear has to be performed before intended action can be performed.");
            case DEVICE_PREPARATION_FAILED -> I18n.$("Device preparation failed.");
            case DEVICE_BUSY -> I18n.$("Device is busy. No exclusive access granted.");
            case JOB_DATA_VALIDATION_FAILED -> I18n.$("Job data invalid. See details.");
            case JOB_DATA_CONVERSION_FAILED -> I18n.$("Job data invalid. Conversion failed.");
            case COMMUNICATION_TIMEOUT -> I18n.$("Communication timed out.");
            case COMMUNICATION_INVALID_RESPONSE_DATA -> I18n.$("Communication invalid response data.");
            case COMMUNICATION_GENERAL_ERROR -> I18n.$("Communication general error.");
            case HARDWARE_ERROR -> I18n.$("Hardware error.");
            case CONNECTION_LOST -> I18n.$("Connection lost.");
            case INPUT_DATA_INVALID -> I18n.$("Input data is invalid.");
            case GENERAL_UNKNOWN_ERROR -> I18n.$("Unknown error.");
        };
    }

    /**
     * Maps the numeric device return code to user-facing text, and any number without a case falls
     * to the default. For example, code 38 has no case and yields "Unknown Returncode", while 0
     * and 130 both yield "Standard measurement".
     */
    public static String getLocalisationForReturnCode(ReturnCode returnCode) {
        return switch (returnCode.getCode()) {
            case 0 -> I18n.$("Standard measurement");
            case 1 -> I18n.$("2 seconds after 'falling level' the pulse start threshold (rising level) has not yet been reached.");
            case 2 -> I18n.$("Pulse base width is larger than defined in 'MAX_BEAT_WIDTH'.");
            case 3 -> I18n.$("Pulse base width is less than defined in 'MAX_BEAT_WIDTH'.");
            case 4 -> I18n.$("Pulse did not reach required level after 2 seconds (falling level).");
            case 7 -> I18n.$("At no pressure level was the heart rate within the defined range, or were parabolas open upwards (upside down).");
            case 8 -> I18n.$("Parabola could not be determined.");
            case 9 -> I18n.$("Minimum pressure was not found (outdated).");
            case 10 -> I18n.$("Negative reinforcement (outdated, no longer used).");
            case 11 -> I18n.$("Division by zero or negative number (less than 4 measurements for calculating the parabola).");
            case 12 -> I18n.$("A byte was sent (outdated).");
            case 13 -> I18n.$("Communication timeout.");
            case 14 -> I18n.$("Data block without termination character.");
            case 15 -> I18n.$("Data block without start character.");
            case 16 -> I18n.$("Unknown error.");
            case 17 -> I18n.$("Battery voltage too low.");
            case 18 -> I18n.$("Serial interface off (no cable plugged in).");
            case 19 -> I18n.$("On more than three pressure levels, the heart rate was outside the defined range.");
            case 20 -> I18n.$("During the release, the pressure has significantly increased (strong movement).");
            case 21 -> I18n.$("Difference (minDiffSysDia) between systolic and diastolic value too low.");
            case 22 -> I18n.$("Systolic pressure is significantly higher than the inflation pressure.");
            case 23 -> I18n.$("During the entire measurement, an oscillation value has occurred that is smaller than the start or end value of the measurement.");
            case 24 -> I18n.$("The pulse base width of a value within the entire measurement is smaller than at the start or end value.");
            case 25 -> I18n.$("The MAP is outside a range determined by the mean value between systolic and diastolic value.");
            case 26 -> I18n.$("Maximum number of pulses (maxBeatsPerStep) reached on a level.");
            case 27 -> I18n.$("Pressure cannot be built up fast enough. Leak?");
            case 28 -> I18n.$("Faulty data in EEPROM.");
            case 29 -> I18n.$("Systolic value outside of range (maximum or minimum pressure exceeding the limits).");
            case 30 -> I18n.$("Systolic value over limit.");
            case 31 -> I18n.$("More levels than defined in MAX_DECREASE_STEPS.");
            case 32 -> I18n.$("Oscillation is too high (limit).");
            case 33 -> I18n.$("Total number of measurements too large.");
            case 34 -> I18n.$("Error reading measurement results.");
            case 35 -> I18n.$("No measurement present.");
            case 36 -> I18n.$("Error during automatic zero adjustment, or Pump did not switch on properly.");
            case 37 -> I18n.$("Measurement time exceeded MAX_MEAS_TIME.");
            case 39 -> I18n.$("Checksum error.");
            case 40 -> I18n.$("Pump did not switch on properly.");
            case 41 -> I18n.$("No space in EEPROM (like 7. A).");
            case 42 -> I18n.$("Pump did not switch on properly.");
            case 43 -> I18n.$("3.N");
            case 44 -> I18n.$("Pump did not switch on properly.");
            case 45 -> I18n.$("3.P");
            case 46 -> I18n.$("Pressure was built up too quickly. Bend?");
            case 47 -> I18n.$("No space for PWA measurements.");
            case 48 -> I18n.$("Not able to measure with cable plugged in.");
            case 63 -> I18n.$("Error turning on analog voltage.");
            case 64 -> I18n.$("Error turning on analog voltage.");
            case 65 -> I18n.$("Pressure was built up too quickly. Bend?");
            case 66 -> I18n.$("Error in function registration.");
            case 67 -> I18n.$("Analog voltage turned on for too long.");
            case 68 -> I18n.$("Analog voltage turned on for too long.");
            case 69 -> I18n.$("Watchdog overflow.");
            case 70 -> I18n.$("Measurement interrupted by user.");
            case 71 -> I18n.$("Pressure circuit failed.");
            case 72 -> I18n.$("Pressure drop during inflation.");
            case 73 -> I18n.$("Error initializing the display.");
            case 74 -> I18n.$("Error initializing the display.");
            case 75 -> I18n.$("Error initializing the display.");
            case 76 -> I18n.$("Error initializing the display.");
            case 100 -> I18n.$("Start of a manual measurement.");
            case 101 -> I18n.$("Event button triggered.");
            case 102 -> I18n.$("Start of measurement by trigger-mode-command");
            case 103 -> I18n.$("Device was restarted during a 24h measurement.");
            case 104 -> I18n.$("Device switched off.");
            case 105 -> I18n.$("Re-measurement after failed measurement attempt.");
            case 106 -> I18n.$("Ergometer-Protocol measurement");
            case 107 -> I18n.$("Reboot after ESD event");
            case 123 -> I18n.$("Day/night button pressed within the expected timeframe.");
            case 124 -> I18n.$("Day/night button pressed outside of the expected timeframe.");
            case 125 -> I18n.$("Day/night button pressed inside of the expected timeframe but measurement is faulty.");
            case 126 -> I18n.$("Pump-process was aborted (INFLATE_BREAK)");
            case 127 -> I18n.$("Measurement was aborted (MEAS_BREAK)");
            case 130 -> I18n.$("Standard measurement");
            case 230 -> I18n.$("Start of a manual measurement.");
            case 231 -> I18n.$("Event button triggered.");
            case 232 -> I18n.$("Triggered PWA measurement.");
            case 233 -> I18n.$("UNKNOWN - MISSING");
            case 234 -> I18n.$("UNKNOWN - MISSING");
            case 235 -> I18n.$("Re-measurement after failed measurement attempt.");
            case 236 -> I18n.$("PWA measurement during ergometer protocol");
            case 253 -> I18n.$("Day/night button pressed within the expected timeframe.");
            case 1070 -> I18n.$("Batteries have been replaced / Reboot");
            default -> I18n.$("Unknown Returncode");
        };
    }

    /**
     * Intentionally empty: measurement data is obtained through the adapter calls in
     * readMeasurements, not through these events.
     */
    @Override
    public void data(AbstractDeviceConnection.DataReceivedEvent event, AbstractDeviceConnection connection) {
    }

    /**
     * The "DeviceCommunicationManager" does not disconnect devices when it detects a new device of the same type. Therefor "disconnectOtherDevicesOfType" is used.<br>
     * Adapters can only communicate with <b>one</b> "AbstractDeviceConnection".
     *
     * @param deviceConnection determines the type of devices to disconnect
     */
    private void disconnectOtherDevicesOfType(AbstractDeviceConnection deviceConnection) {
        // The matching keys are collected into a list before removal, so the map is not changed
        // while it is being streamed. Example: A and B share adapter X and B is detected again, so
        // only A is removed and DeviceDisconnectedAction(A) is dispatched.
        connectedDevices.entrySet().stream()
            .filter(e -> e.getValue().getAdapter().equals(deviceConnection.getAdapter()))
            .filter(e -> !e.getKey().equals(deviceConnection.getUuid()))
            .map(Map.Entry::getKey)
            .toList()
            .forEach(uuid -> {
                connectedDevices.remove(uuid);
                store.dispatch(new DeviceDisconnectedAction(uuid));
            });
    }

    @Override
    public synchronized void deviceDetected(AbstractDeviceConnection deviceConnection) {
        // This runs before the type check. A newly detected device therefore evicts earlier
        // connections on the same adapter even when it is later ignored as unsupported.
        disconnectOtherDevicesOfType(deviceConnection);
        DeviceTypeName type = DeviceTypeName.ofLabel(deviceConnection.getDeviceInformation().getProfile().getDeviceType().getName()).orElse(null);
        if (!SUPPORTED_DEVICETYPES.contains(type)) {
            logger.info("Device type {} is not supported", type);
            return;
        }
        // Checked before the put, so detecting the same UUID again logs no new "connected" line
        // but still re-registers and re-dispatches.
        boolean newConnection = !connectedDevices.containsKey(deviceConnection.getUuid());
        connectedDevices.put(deviceConnection.getUuid(), deviceConnection);

        // register as data listener
        deviceConnection.addDataListener(this);
        if (newConnection) {
            logger.info("Device connected: {}, uuid={}", DeviceLogFormat.describe(deviceConnection), deviceConnection.getUuid());
        }
        // MOB devices are announced to the store at once. Their model is built from the connection
        // with the MOB device class.
        if (deviceConnection instanceof IEMMobDeviceConnection iemMobDeviceConnection) {
            // Create the model representation of the device
            DeviceClass mobClass = DeviceClass.MOB;
            Device device = deviceMapper.fromDC(iemMobDeviceConnection, mobClass);
            store.dispatch(new DeviceConnectedAction(deviceConnection.getUuid(), deviceConnection.getClass(), device));
        }
        // For an ECG device that is still recording, startOrStopRecording runs first, and the
        // device is announced only from that Completable's completion callback. A device that is
        // not recording uses an already completed Completable, so the callback runs during
        // subscribe.
        if (deviceConnection instanceof ECGDeviceConnection ecgDeviceConnection) {
            ECGDeviceInformation info = (ECGDeviceInformation) deviceConnection.getDeviceInformation();
            Completable result = Completable.complete();
            if (info.isRecording()) {
                try {
                    result = ((GTMECGV1Adapter) deviceConnection.getAdapter()).startOrStopRecording();
                } catch (NoDevicePresentException e) { // no harm, the device is gone anyways
                    logger.debug("Device went away", e);
                    return;
                }
            }
            result.subscribe(() -> {
                DeviceClass ecgClass = DeviceClass.HEARTX;
                Device device = deviceMapper.fromDC(ecgDeviceConnection, ecgClass);
                store.dispatch(new DeviceConnectedAction(deviceConnection.getUuid(), deviceConnection.getClass(), device));
            }).dispose();
        }
    }

    @Override
    public synchronized void deviceConnectionLost(AbstractDeviceConnection deviceConnection) {
        if (deviceConnection == null) {
            logger.warn("deviceConnectionLost called with null connection");
            return;
        }
        if (deviceConnection.getAdapter() instanceof GTMECGV1Adapter gtmecgv1Adapter) {
            try {
                gtmecgv1Adapter.disconnect();
            } catch (Exception e) {
                logger.warn("ECG device in adapter already disconnected", e);
            }
        }
        logger.info("Device disconnected: {}, uuid={}", DeviceLogFormat.describe(deviceConnection), deviceConnection.getUuid());
        connectedDevices.remove(deviceConnection.getUuid());
        deviceConnection.removeDataListener(this);
        store.dispatch(new DeviceDisconnectedAction(deviceConnection.getUuid()));
    }

    @Override
    public void message(String type, Object... args) {
    }

    @Override
    public void cableStateChanged(String port, boolean disconnect) {
        if (disconnect) {
            store.dispatch(new CableDisconnectedAction(port));
        } else {
            store.dispatch(new CableConnectedAction(port));
        }
    }

    @Override
    public void connectionStateChanged(AbstractDeviceConnection deviceConnection, STATE_HINT hint) {
        if (deviceConnection instanceof IEMMobDeviceConnection iemMobDeviceConnection) {
            iemMobDeviceConnectionStateChanged(iemMobDeviceConnection, hint);
        }
    }

    /**
     * Dispatches the current busy state of the device, unless the hint is silent.
     *
     * @param deviceConnection connection whose state changed
     * @param hint             kind of state change
     */
    void iemMobDeviceConnectionStateChanged(IEMMobDeviceConnection deviceConnection, STATE_HINT hint) {
        // Any hint other than SILENT dispatches the connection's current busy flag. The flag is
        // read from the connection, not from the hint.
        if (hint == STATE_HINT.SILENT) {
            // state is uninteresting
            return;
        }
        store.dispatch(new DeviceInformationChangeAction(deviceConnection.getUuid(), deviceConnection.busy()));
    }

    /**
     * Get the policy matching a job. Fails if no policy or more than one policy supports the job type.
     *
     * @param job to look for
     * @return policy matching the job type
     */
    private IDevicePolicy getPolicyForJob(Job job) throws UnsupportedJobTypeException, AmbiguousPolicyException {
        List<IDevicePolicy> fitting = policies.values().stream()
            .filter(p -> p.supports(job.getType()))
            .collect(Collectors.toList());
        if (fitting.isEmpty()) {
            logger.error("Unsupported job type: {}", job.getType());
            throw new UnsupportedJobTypeException();
        }
        if (fitting.size() > 1) {
            logger.error("Multiple fitting policies: {}", fitting);
            throw new AmbiguousPolicyException();
        }
        return fitting.get(0);
    }

    /**
     * Read a measurement from a device.
     *
     * @param device to read from
     * @param job    the job the measurement belongs to
     * @return flowable with recording events
     */
    public Flowable<RecordingEvent> readMeasurements(Device device, Job job) {
        logger.info("Reading measurements from device: {}", DeviceLogFormat.describe(device));
        AbstractDeviceConnection connection = getConnection(device);
        if (connection == null) {
            return Flowable.never(); // connection already lost or not found
        }
        switch (connection) {
            case IEMMobDeviceConnection mobDeviceConnection -> {
                IEMBPV1Adapter abpmAdapter = (IEMBPV1Adapter) mobDeviceConnection.getAdapter();
                // For MOB devices each raw measurement from the adapter becomes one
                // RecordingEvent. The ECG path, by contrast, emits a single event.
                return abpmAdapter.readMeasurements().map(recordingEventMapper::fromDC);
            }
            case ECGDeviceConnection ecgDeviceConnection -> {
                // The ECG path needs the job for its id, its blob directory, its patient data and
                // its ECG exam settings.
                if (job == null) {
                    logger.error("ECG device has no related job");
                    return Flowable.never();
                }
                ExamSettings settings = job.getExamSettings();
                if (settings instanceof EcgExamSettings ecgExamSettings) {
                    // Example: a job with id 42 gives the base name "42_ecgRecording" inside that
                    // job's blob directory.
                    String fileBaseName = job.getId() + "_ecgRecording";
                    Path destinationPath;
                    try {
                        destinationPath = jobRepository.getBlobDir(job);
                    } catch (IOException e) {
                        logger.error("Failed to get blob directory for job {}", job.getId(), e);
                        return Flowable.error(e);
                    }
                    GTMECGV1Adapter ecgAdapter = (GTMECGV1Adapter) ecgDeviceConnection.getAdapter();
                    PatientData patientData = patientDataMapper.toDC(job.getPatientData());
                    // The device-side patient record encodes the pacemaker flag as 1 or 0.
                    patientData.setPaceMaker(ecgExamSettings.isPacemaker() ? 1 : 0);
                    Single<ECGRecording> recording = null;
                    try {
                        recording = ecgAdapter.readMeasurement(patientData, destinationPath, fileBaseName, job.getId());
                    } catch (NoDevicePresentException e) {
                        return Flowable.never();
                    }
                    // Runs once the recording finishes. The GTM blob is required, and a failure to
                    // read its metadata errors the stream. The log blob is optional, and a missing
                    // file only leaves it null.
                    Single<RecordingEvent> event = recording.map(recording1 -> {
                        String gtmFilePath = recording1.getRecording().getDestinationFilePath();
                        BlobFileReference gtmBlob = jobRepository.computeBlobMetadata(Path.of(gtmFilePath));
                        BlobFileReference logBlob = null;
                        try {
                            // Only a trailing ".gtm" is replaced, so "/b/42_ecgRecording.gtm"
                            // becomes "/b/42_ecgRecording.log". A path without that ending is left
                            // unchanged.
                            String logFilePath = gtmFilePath.replaceFirst("\\.gtm$", ".log");
                            logBlob = jobRepository.computeBlobMetadata(Path.of(logFilePath));
                        } catch (NoSuchFileException e1) {
                            logger.warn("No ECG log returned from device.");
                            logger.debug(e1.getMessage(), e1);
                        }
                        BlobFileReference edfBlob = null;
                        // An EDF blob is attached only when a conversion result exists and its
                        // return code is zero or more. Otherwise edfBlob stays null in the event.
                        if (recording1.getEdfConversion() != null && recording1.getEdfConversion().getReturnCode() >= 0) {
                            String edfFilePath = recording1.getEdfConversion().getDestinationFilePath();
                            edfBlob = jobRepository.computeBlobMetadata(Path.of(edfFilePath));
                        }
                        return EcgRecordingEvent.builder()
                            .timestamp(LocalDateTime.now())
                            .gtmBlob(gtmBlob)
                            .logBlob(logBlob)
                            .edfBlob(edfBlob)
                            .build();
                    });
                    // The Single becomes a Flowable that emits exactly one EcgRecordingEvent and
                    // then completes, or errors.
                    return event.toFlowable();
                } else {
                    logger.error("ECG device connected but job has incompatible or missing exam settings: {}",
                        settings != null ? settings.getClass().getSimpleName() : "null");
                    return Flowable.never();
                }
            }
            default -> {
                return Flowable.never();
            }
        }
    }

    /**
     * Firmware strings as the adapter reports them before and after the install. firmwareInstall
     * produces this record.
     */
    public record FirmwareInstallResult(String oldFirmware, String newFirmware) {
    }

    /**
     * critical is true only when updatePossible is true, because every other path returns (false,
     * false).
     */
    public record FirmwareUpdateState(boolean updatePossible, boolean critical) {
    }

    /**
     * Every case where no update applies, such as no connection, a non-ECG device, stored
     * measurements or a missing device, yields (false, false), never an error. The measurement
     * count comes from the Device model, not from a fresh device read.
     */
    public Single<FirmwareUpdateState> firmwareUpdateState(Device device, FirmwareMetadata metadata, String firmwareBinaryPath) {
        AbstractDeviceConnection connection = getConnection(device);
        if (connection == null) {
            return Single.just(new FirmwareUpdateState(false, false));
        }
        // Only ECG devices are handled by the firmware update code.
        if (connection instanceof ECGDeviceConnection ecgConnection) {
            // Don't offer a firmware update if the device has measurements present.
            if (device.getDeviceInformation() != null && device.getDeviceInformation().getMeasurementCount() > 0) {
                logger.info("Skipping firmware update evaluation: {} - has {} measurements", DeviceLogFormat.describe(device), device.getDeviceInformation().getMeasurementCount());
                return Single.just(new FirmwareUpdateState(false, false));
            }
            GTMECGV1Adapter adapter = (GTMECGV1Adapter) ecgConnection.getAdapter();
            try {
                // Passes the metadata's last critical update to the adapter's check and keeps the
                // critical flag only for a possible update.
                return adapter.fwUpdatePossible(firmwareBinaryPath, metadata.lastCriticalUpdate()).map(result -> {
                    if (result.isPossible()) {
                        return new FirmwareUpdateState(true, result.isCritical());
                    } else {
                        return new FirmwareUpdateState(false, false);
                    }
                });
            } catch (NoDevicePresentException e) {
                return Single.just(new FirmwareUpdateState(false, false));
            }
        }
        return Single.just(new FirmwareUpdateState(false, false));
    }

    /**
     * Unlike firmwareUpdateState, every unsupported case here fails with an error so that the
     * caller learns why nothing was installed. Stored measurements block the install until they
     * are read out.
     */
    public Single<FirmwareInstallResult> firmwareInstall(Device device, String firmwareBinaryPath) {
        AbstractDeviceConnection connection = getConnection(device);
        if (connection == null) {
            return Single.error(new IllegalStateException("Device not connected"));
        }
        if (connection instanceof ECGDeviceConnection ecgConnection) {
            // Don't install a firmware update if the device has measurements present.
            if (device.getDeviceInformation() != null && device.getDeviceInformation().getMeasurementCount() > 0) {
                logger.info("Firmware install blocked: {} - has {} measurements", DeviceLogFormat.describe(device), device.getDeviceInformation().getMeasurementCount());
                return Single.error(new IllegalStateException("Device contains measurement data, readout required first"));
            }
            GTMECGV1Adapter adapter = (GTMECGV1Adapter) ecgConnection.getAdapter();
            try {
                return adapter.fwUpdate(firmwareBinaryPath)
                    .map(r -> new FirmwareInstallResult(r.getOldFirmware(), r.getNewFirmware()));
            } catch (NoDevicePresentException | CommunicationException e) { // a missing device is thrown here; a library failure arrives as the single's error
                return Single.error(e);
            }
        }
        return Single.error(new IllegalStateException("Device is not an ECG device"));
    }

    /**
     * Returns Single.never() for an unknown connection or an unsupported type, so subscribers wait
     * until they dispose. The result pairs the refreshed Device model with exam settings derived
     * from the device.
     */
    public Single<ReadSettingsResult> readSettings(Device device) {
        logger.debug("Reading device settings (incl. battery state): {}", DeviceLogFormat.describe(device));
        AbstractDeviceConnection connection = getConnection(device);
        if (connection == null) {
            return Single.never(); // connection already lost or not found
        }
        return switch (connection) {
            case IEMMobDeviceConnection mobDeviceConnection -> {
                DeviceClass mobClass = DeviceClass.MOB;
                IEMBPV1Adapter iembpv1Adapter = (IEMBPV1Adapter) mobDeviceConnection.getAdapter();
                // andThen subscribes to the settings read only after the clock has been set. A
                // failure to set the time therefore errors the result without reading settings.
                yield iembpv1Adapter.setTimeAndDate(LocalDateTime.now())
                    .andThen(iembpv1Adapter.readSettings().map(info -> {
                        // The device information read from the device is mapped onto the existing
                        // Device, with its device class, to produce the refreshed model.
                        Device mappedDevice = deviceMapper.fromDC(info, device, mobClass);
                        ExamSettings examSettings = AbpmDeviceInformationMapper.toExamSettings(info);
                        return new ReadSettingsResult(mappedDevice, examSettings);
                    }));
            }
            case ECGDeviceConnection ecgDeviceConnection -> {
                DeviceClass ecgClass = DeviceClass.HEARTX;
                GTMECGV1Adapter gtmecgv1Adapter = (GTMECGV1Adapter) ecgDeviceConnection.getAdapter();
                try {
                    yield gtmecgv1Adapter.readSettings().map(info -> {
                        Device mappedDevice = deviceMapper.fromDC(info, device, ecgClass);
                        ExamSettings examSettings = ECGDeviceInformationMapper.toExamSettings(info);
                        return new ReadSettingsResult(mappedDevice, examSettings);
                    });
                } catch (NoDevicePresentException e) {
                    yield Single.never();
                }
            }
            default -> Single.never();
        };
    }

    /**
     * Resolves the job's policy before touching the connection, so an unsupported or ambiguous job
     * fails even for a connected device. Every exception thrown here is returned as Single.error,
     * not thrown.
     */
    public Single<ReadSettingsResult> prepareDevice(Device device, Job job) {
        try {
            logger.info("Starting preparation of device: {}", DeviceLogFormat.describe(device));
            IDevicePolicy devicePolicy = getPolicyForJob(job);
            DeviceJobConfiguration config = devicePolicy.jobConfig(job);
            AbstractDeviceConnection connection = getConnection(device);
            if (connection == null) {
                throw new NoDevicePresentException("No connection found for device: " + device.getConnectionUuid());
            }
            // The policy turns the job into a configuration, and the connection's adapter applies
            // it. The prepare Completable itself runs only once the result is subscribed.
            IDeviceAdapter adapter = connection.getAdapter();
            logger.info("Preparing device, adapter communication started: {}", DeviceLogFormat.describe(device));
            Completable result = adapter.prepare(config);
            logger.info("Preparing device finished successfully: {}", DeviceLogFormat.describe(device));
            // Return a Single that completes the prepare first, then reads and returns the device settings
            return result.andThen(readSettings(device));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return Single.error(e);
        }
    }

    public Completable resetDevice(Device device) {
        // When the system property is true, the reset is skipped and reported as completed. The
        // property defaults to false.
        if (propertiesProvider.getSystemPropertyAsBool("device.skip.reset", false)) {
            return Completable.complete();
        }
        logger.info("Resetting device: {}", DeviceLogFormat.describe(device));
        try {
            AbstractDeviceConnection connection = getConnection(device);
            if (connection == null) {
                return Completable.error(new NoDevicePresentException("No connection found for device: " + device.getConnectionUuid()));
            }
            // Branches on the adapter, not the connection, so any connection whose adapter is one
            // of these two types can be reset.
            switch (connection.getAdapter()) {
                case IEMBPV1Adapter iemAdapter -> {
                    return iemAdapter.clearDevice()
                        .doOnComplete(() -> logger.info("Device reset completed: {}", DeviceLogFormat.describe(device)));
                }
                case GTMECGV1Adapter gtmAdapter -> {
                    // The ECG adapter reports the clear as a boolean. A false result is turned
                    // into an IOException so that callers see a failed Completable.
                    return gtmAdapter.clearDevice()
                        .flatMapCompletable(success -> success ? Completable.complete() : Completable.error(new IOException("Device clear failed")))
                        .doOnComplete(() -> logger.info("Device reset completed: {}", DeviceLogFormat.describe(device)));
                }
                default -> {
                    // Any other adapter type fails with UnsupportedJobTypeException.
                    return Completable.error(new UnsupportedJobTypeException());
                }
            }
        } catch (Exception e) {
            // Converts anything thrown while looking up the connection or building the chain into
            // an error Completable, so the method itself never throws.
            return Completable.error(e);
        }
    }

    /**
     * Only empties the map. No DeviceDisconnectedAction is dispatched and no data listener is
     * removed, so store state is left as it was.
     */
    public synchronized void clearConnections() {
        logger.debug("Clearing connections");
        this.connectedDevices.clear();
    }

    /**
     * getPolicyForJob throws this when no policy supports the job type, and resetDevice returns it
     * for an adapter it cannot clear.
     */
    public static class UnsupportedJobTypeException extends Exception {
    }

    /**
     * getPolicyForJob throws this when more than one registered policy supports the job type.
     */
    public static class AmbiguousPolicyException extends Exception {
    }
}
