/*
 * Runs the whole program through TestApplication with the simulator property set, so
 * WrapperIntegrationSupport.get() yields a SimulatedWrapperIntegrationSupport whose
 * SimulatedEcgRecorder the tests configure directly. Each test starts the program itself through
 * startAndConnect, optionally after adding a job, and then follows the store's actions. All
 * actions are copied into a ReplaySubject, so seen also finds an action that was dispatched before
 * the test began waiting. selectStandIn must run before startAndConnect so that the recorder state
 * is in place when the program first talks to it.
 */
package de.fenbetia.dc.ecg.gtm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.dc.commons.internal.PlatformSupport;
import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.desktopclient.core.device.effect.prepare.DevicePrepareMatchingAction;
import de.fenbetia.desktopclient.core.device.effect.prepare.DevicePrepareSuccessAction;
import de.fenbetia.desktopclient.core.device.effect.read.recording.DeviceReadRecordingSuccessAction;
import de.fenbetia.desktopclient.core.device.effect.read.settings.DeviceReadSettingsAction;
import de.fenbetia.desktopclient.core.device.effect.read.settings.DeviceReadSettingsFailureAction;
import de.fenbetia.desktopclient.core.device.effect.reset.DeviceResetSuccessAction;
import de.fenbetia.desktopclient.core.device.firmware.effect.check.DeviceFirmwareUpdateStateAction;
import de.fenbetia.desktopclient.core.device.firmware.effect.install.DeviceFirmwareInstallAction;
import de.fenbetia.desktopclient.core.device.firmware.effect.install.DeviceFirmwareInstallFailureAction;
import de.fenbetia.desktopclient.core.device.firmware.effect.install.DeviceFirmwareInstallSuccessAction;
import de.fenbetia.desktopclient.core.device.manager.DeviceManager;
import de.fenbetia.desktopclient.core.notification.actions.NotificationAction;
import de.fenbetia.desktopclient.core.recording.event.ecg.EcgRecordingEvent;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.DeviceClass;
import de.fenbetia.desktopclient.core.device.effect.check.ready.DeviceReadyAction;
import de.fenbetia.desktopclient.core.device.effect.connect.DeviceConnectedAction;
import de.fenbetia.desktopclient.core.device.effect.read.settings.DeviceReadSettingsSuccessAction;
import de.fenbetia.desktopclient.core.device.effect.read.settings.PeriodicDeviceStatusRefreshAction;
import de.fenbetia.desktopclient.core.device.effect.read.settings.PeriodicDeviceStatusRefreshSuccessAction;
import de.fenbetia.desktopclient.core.device.information.ecg.ECGDeviceInformation;
import de.fenbetia.desktopclient.core.device.type.DeviceTypeName;
import de.fenbetia.desktopclient.job.actions.JobCreateSuccessAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.exam.EcgExamSettings;
import de.fenbetia.desktopclient.model.job.exam.ExamPhase;
import de.fenbetia.desktopclient.model.patient.PatientData;
import de.fenbetia.desktopclient.model.patient.Sex;
import de.fenbetia.desktopclient.model.patient.VitalParameter;
import de.fenbetia.desktopclient.ui.application.effect.startup.UiInitializedAction;
import de.fenbetia.rx.models.Action;

import io.reactivex.rxjava3.subjects.ReplaySubject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ECG recorder jobs from the program's start, with the native communication library replaced by
 * its stand-in (-Ddevice.simulator=true): connect, prepare, download, firmware and error reporting.
 */
class GTMECGV1AdapterTest {

    /**
     * A fresh home for each test, since app is also created per test in startAndConnect.
     */
    @TempDir
    Path home;
    private TestApplication app;
    private SimulatedEcgRecorder recorder;
    /**
     * The property's value from before the test, or null when it was unset, kept so stop can
     * restore it.
     */
    private String simulatorProperty;
    /** Every action of the store since the start, so a test can wait for one after the fact. */
    private final ReplaySubject<Action> actions = ReplaySubject.create();

    @BeforeEach
    void selectStandIn() {
        // System.setProperty returns the previous value, which is kept for stop; assertInstanceOf
        // fails unless get() returns the simulated support, and otherwise returns it already cast.
        simulatorProperty = System.setProperty(PlatformSupport.SIMULATOR_PROPERTY, "true");
        recorder = assertInstanceOf(SimulatedWrapperIntegrationSupport.class, WrapperIntegrationSupport.get()).getRecorder();
        // a fresh recorder out of the box
        recorder.setPlugged(true);
        // Each setting is given explicitly so that no test depends on what an earlier test left on
        // the recorder returned by get().
        recorder.setRecording(false);
        recorder.setEcgStored(false);
        recorder.setReferenceToken("");
        recorder.setConfig("24h");
        recorder.setPacemaker(false);
        recorder.setFirmwareVersion("2.0.0");
        recorder.setBatteryPercent(90);
    }

    @AfterEach
    void stop() {
        // app stays null when a test fails before startAndConnect, and closing is skipped then.
        if (app != null) {
            app.close();
        }
        // Restores the exact earlier state, clearing the property when it had none, because
        // setProperty does not accept a null value.
        if (simulatorProperty == null) {
            System.clearProperty(PlatformSupport.SIMULATOR_PROPERTY);
        } else {
            System.setProperty(PlatformSupport.SIMULATOR_PROPERTY, simulatorProperty);
        }
    }

    /**
     * Because actions are replayed, an action dispatched before this call is still found;
     * firstElement ends at the first match, and the timeout makes blockingGet fail after
     * TestApplication.TIMEOUT instead of hanging.
     */
    private <A extends Action> A seen(Class<A> type, Predicate<A> match) {
        return actions.ofType(type).filter(match::test).firstElement()
                .timeout(TestApplication.TIMEOUT.toMillis(), TimeUnit.MILLISECONDS).blockingGet();
    }

    /** Starts the program with a job folder configured, then lets the UI report ready, which starts device communication. */
    private Device startAndConnect(Job job) throws Exception {
        app = TestApplication.startConfigured(home);
        // Subscribing here, before any dispatch below, captures everything from
        // UiInitializedAction on; actions dispatched inside startConfigured come earlier and are
        // not captured.
        app.store.subscribe(actions);
        if (job != null) {
            // The job enters the store before the UI reports ready, so it already exists when
            // device communication begins.
            app.store.dispatch(new JobCreateSuccessAction(job));
        }
        app.store.dispatch(new UiInitializedAction());
        // Only a device of class HEARTX is taken as the recorder's connection.
        return seen(DeviceConnectedAction.class, a -> a.device.getDeviceType().getDeviceClass() == DeviceClass.HEARTX).device;
    }

    private static Job ecgJob() {
        // The id is random, and the 48-hour phase and pacemaker flag differ from the 24h config
        // and no pacemaker set in selectStandIn, so preparing visibly changes the recorder.
        return Job.builder().id(UUID.randomUUID().toString())
                .patientData(PatientData.builder().vitalParameter(VitalParameter.builder()
                        .dateOfBirth(LocalDate.of(1960, 5, 4)).sex(Sex.MALE).build()).build())
                .examSettings(EcgExamSettings.builder().pacemaker(true)
                        .phases(ImmutableList.of(ExamPhase.builder().duration(Duration.ofHours(48)).build())).build())
                .build();
    }

    @Test
    void recorderIsConnectedAndItsSettingsReadinessAndStatusAreRead() throws Exception {
        Device device = startAndConnect(null);
        assertEquals(DeviceTypeName.HXR_EDF, device.getDeviceType().getName());
        seen(DeviceReadyAction.class, a -> a.connectionUuid.equals(device.getConnectionUuid()));
        var settings = seen(DeviceReadSettingsSuccessAction.class, a -> a.device.getConnectionUuid().equals(device.getConnectionUuid()));
        assertEquals("HX0000001", settings.device.getSerialNumber());
        // The 24 hours come from the recorder config "24h" set in selectStandIn.
        assertEquals(Duration.ofHours(24), settings.examSettings.getPhases().getFirst().getDuration());

        recorder.setBatteryPercent(40);
        // The battery is lowered after the first read, so a refreshed value of 40 shows the
        // refresh re-reads the recorder instead of reusing the 90 it read on connect.
        app.store.dispatch(new PeriodicDeviceStatusRefreshAction(device));
        var refreshed = seen(PeriodicDeviceStatusRefreshSuccessAction.class, a -> true);
        assertEquals(40, ((ECGDeviceInformation) refreshed.device.getDeviceInformation()).getBatteryLevelPercentage());
    }

    @Test
    void recorderIsPreparedForAnEcgJob() throws Exception {
        Job job = ecgJob();
        Device device = startAndConnect(job);
        // Dispatched as the web page would, as JSON through ApplicationConnector, not straight
        // into the store.
        app.dispatchFromPage(new DevicePrepareMatchingAction(job, device));
        var prepared = seen(DevicePrepareSuccessAction.class, a -> true);
        // Preparing writes the job id as the recorder's reference token and the 48-hour phase as
        // config "48h".
        assertEquals(job.getId(), recorder.getReferenceToken());
        assertEquals("48h", recorder.getConfig());
        assertTrue(recorder.isPacemaker());
        assertEquals(job.getId(), prepared.device.getDeviceInformation().getReferenceToken());
        assertEquals(device.getConnectionUuid(), prepared.getEntity().getPreparedDevice().getConnectionUuid());
    }

    @Test
    void recordingIsDownloadedIntoTheJobAndTheRecorderCleared() throws Exception {
        Job job = ecgJob();
        // With the job's id already on the recorder and a recording stored before start, the
        // download begins on connect with no action dispatched by the test.
        recorder.setReferenceToken(job.getId());
        recorder.record(30);
        String uuid = startAndConnect(job).getConnectionUuid();
        seen(DeviceReadRecordingSuccessAction.class, a -> a.getEntity().getId().equals(job.getId()));
        // After the download the recorder is reset, which clears its stored-ECG flag and empties
        // its token.
        seen(DeviceResetSuccessAction.class, a -> a.device.getConnectionUuid().equals(uuid));
        assertFalse(recorder.isEcgStored());
        assertEquals("", recorder.getReferenceToken());

        var repository = app.get(JobRepository.class);
        // The first event of the job's stored recording must be an ECG event; each of its three
        // blobs is looked up in the job's blob folder and must be non-empty.
        var event = assertInstanceOf(EcgRecordingEvent.class,
                repository.read(job.getId()).orElseThrow().getRecording().getEvents().getFirst());
        Path blobDir = repository.getBlobDir(job);
        for (var blob : List.of(event.getGtmBlob(), event.getLogBlob(), event.getEdfBlob())) {
            assertTrue(Files.size(blobDir.resolve(blob.getBlobName())) > 0, blob.getBlobName());
        }
        // Of the three blobs, the EDF one must carry the .edf extension.
        assertTrue(event.getEdfBlob().getBlobName().endsWith(".edf"));
    }

    @Test
    void firmwareUpdateIsOfferedAndInstalledAndAFailedInstallIsReported() throws Exception {
        // The firmware folder is filled before start, so the program finds version 2.1.0 when the
        // 2.0.0 recorder connects; with lastCriticalUpdate 2.1.0 above the installed version, the
        // update counts as critical.
        Path firmware = Files.createDirectories(home.resolve(".flow/firmware/heartx"));
        Files.writeString(firmware.resolve("fw-2.1.0.bin"), "2.1.0\nfirmware image");
        Files.writeString(firmware.resolve("firmware-metadata.json"),
                "{\"id\":\"fw-2.1.0\",\"version\":\"2.1.0\",\"lastCriticalUpdate\":\"2.1.0\",\"localFileName\":\"fw-2.1.0.bin\"}");
        String uuid = startAndConnect(null).getConnectionUuid();
        var state = seen(DeviceFirmwareUpdateStateAction.class, a -> a.connectionUuid.equals(uuid));
        assertTrue(state.updatePossible);
        assertTrue(state.critical);

        app.dispatchFromPage(new DeviceFirmwareInstallAction(uuid));
        var installed = seen(DeviceFirmwareInstallSuccessAction.class, a -> a.connectionUuid.equals(uuid));
        // The old version is the 2.0.0 set in selectStandIn, and the new one is the 2.1.0 from the
        // metadata.
        assertEquals("2.0.0", installed.oldFirmware);
        assertEquals("2.1.0", installed.newFirmware);

        // failNext makes the next "Update" call of the simulated library fail, so the second
        // install ends in a failure action.
        recorder.failNext("Update");
        app.dispatchFromPage(new DeviceFirmwareInstallAction(uuid));
        seen(DeviceFirmwareInstallFailureAction.class, a -> a.connectionUuid.equals(uuid));
    }

    @Test
    void anErrorAnswerOfTheLibraryBecomesACommunicationExceptionAndANotification() throws Exception {
        Device device = startAndConnect(null);
        // Readiness is awaited first, so the injected failure meets the settings read dispatched
        // below.
        seen(DeviceReadyAction.class, a -> a.connectionUuid.equals(device.getConnectionUuid()));
        recorder.failNext("GetRecorderData");
        app.store.dispatch(new DeviceReadSettingsAction(device));
        seen(DeviceReadSettingsFailureAction.class, a -> a.connectionUuid.equals(device.getConnectionUuid()));
        // The notification text must equal the localised message for COMMUNICATION_GENERAL_ERROR,
        // which ties the library's error answer to that code.
        seen(NotificationAction.class, a -> a.getNotification().getMessage()
                .equals(DeviceManager.getLocalisationForError(CommunicationException.ERROR.COMMUNICATION_GENERAL_ERROR)));
    }
}
