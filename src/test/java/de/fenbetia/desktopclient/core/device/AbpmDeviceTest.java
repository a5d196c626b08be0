/*
 * Exercises the recorder jobs against the simulated recorder: cable approval and connection,
 * reading its settings, writing a job's protocol and patient key, reading a recording into the
 * job, busy and idle signals, and error notifications. The program and the connected device are
 * statics created once in start() and closed in stop(), so each test leaves recorder state behind.
 * prepare() therefore clears the patient key and rereads the settings before preparing a new job.
 * Tests dispatch actions and wait for the resulting success or failure actions, filtered by device
 * class or by the action they follow on.
 */
package de.fenbetia.desktopclient.core.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.dc.bp.domain.Protocol;
import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.desktopclient.configuration.ClientConfigurationState;
import de.fenbetia.desktopclient.core.cable.effect.approve.CableApproveFromUserAction;
import de.fenbetia.desktopclient.core.cable.effect.approve.CableApproveSuccessAction;
import de.fenbetia.desktopclient.core.cable.effect.connect.CableConnectedAction;
import de.fenbetia.desktopclient.core.device.effect.prepare.DevicePrepareMatchingAction;
import de.fenbetia.desktopclient.core.device.effect.prepare.DevicePrepareSuccessAction;
import de.fenbetia.desktopclient.core.device.effect.read.recording.DeviceReadRecordingSuccessAction;
import de.fenbetia.desktopclient.core.device.effect.read.settings.DeviceReadSettingsAction;
import de.fenbetia.desktopclient.core.device.effect.read.settings.DeviceReadSettingsFailureAction;
import de.fenbetia.desktopclient.core.device.effect.read.settings.DeviceReadSettingsSuccessAction;
import de.fenbetia.desktopclient.core.device.effect.reset.DeviceResetSuccessAction;
import de.fenbetia.desktopclient.core.device.information.effect.change.DeviceSignaledBusyAction;
import de.fenbetia.desktopclient.core.device.information.effect.change.DeviceSignaledIdleAction;
import de.fenbetia.desktopclient.core.device.manager.DeviceManager;
import de.fenbetia.desktopclient.core.device.type.DeviceTypeName;
import de.fenbetia.desktopclient.core.notification.actions.NotificationAction;
import de.fenbetia.desktopclient.core.recording.event.bp.BPMeasurementEvent;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.actions.JobCreateSuccessAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobStage;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;
import de.fenbetia.desktopclient.model.job.exam.ExamPhaseType;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ABPM recorder jobs from the program's start, with the simulated recorder on its cable
 * (-Ddevice.simulator=true). All tests share one program run and the recorder it connected.
 */
class AbpmDeviceTest {

    private static final String PATH = "/dev/cu.usbserial-SIM1";

    @TempDir
    static Path home;
    private static SimulatedAbpm sim;
    /**
     * The connected device as the program sees it, whereas sim.device is the simulator's own side;
     * tests compare the two.
     */
    private static Device device;

    @BeforeAll
    static void start() throws Exception {
        sim = new SimulatedAbpm(home);
        device = sim.connected();
    }

    @AfterAll
    static void stop() {
        sim.close();
    }

    /**
     * Settings reads are filtered to the MOB class so that an answer for another device does not
     * satisfy a wait.
     */
    private static boolean isMob(Device d) {
        return d.getDeviceType().getDeviceClass() == DeviceClass.MOB;
    }

    /** Creates the job and prepares the recorder for it as the page asks, starting from a recorder without a job. */
    private static Job prepare(AbpmExamSettings settings) throws Exception {
        Job job = Job.builder().id(UUID.randomUUID().toString()).stage(JobStage.READY_FOR_ASSIGNMENT)
                .examSettings(settings).build();
        // Clears a patient key left by an earlier test, then rereads the settings so the program
        // sees the cleared key before the job is created.
        sim.device.setPatientKey("");
        sim.app.await(DeviceReadSettingsSuccessAction.class, a -> isMob(a.device),
                () -> sim.app.store.dispatch(new DeviceReadSettingsAction(device)));
        // The job is put straight into the store as if it had just been created, then prepared as
        // the page asks.
        sim.app.store.dispatch(new JobCreateSuccessAction(job));
        return sim.app.await(DevicePrepareSuccessAction.class, a -> a.getEntity().getId().equals(job.getId()),
                () -> sim.app.dispatchFromPage(new DevicePrepareMatchingAction(job, device))).getEntity();
    }

    @Test
    void theCableIsApprovedAndTheRecorderConnectedAndItsSettingsRead() {
        // This cable's description is approved without asking, so no approval question appears
        // during the whole run and the port is stored as approved.
        sim.seen(CableApproveSuccessAction.class, a -> PATH.equals(a.getSystemPath()));
        sim.seen(CableConnectedAction.class, a -> PATH.equals(a.port));
        assertTrue(Arrays.stream(sim.actions.getValues()).noneMatch(CableApproveFromUserAction.class::isInstance));
        assertTrue(sim.app.store.getValue(ClientConfigurationState.class).getConfig().getIemCablePorts().contains(PATH));
        assertEquals("SIM000000001", device.getSerialNumber());
        assertEquals(DeviceTypeName.MOB, device.getDeviceType().getName());

        var read = sim.seen(DeviceReadSettingsSuccessAction.class, a -> isMob(a.device));
        assertEquals("200007-04.21", read.device.getDeviceInformation().getFirmwareVersion());
        // A fresh simulator holds no measurements.
        assertEquals(0, read.device.getDeviceInformation().getMeasurementCount());
        // the recorder's own protocol: 4 an hour while awake, 2 an hour asleep from 22 to 6 o'clock
        var settings = assertInstanceOf(AbpmExamSettings.class, read.examSettings);
        assertEquals(22, settings.getStartOfFirstSleepIntervalHour());
        assertEquals(Duration.ofHours(9), settings.firstAsleepPhase().getDuration());
        assertEquals(2, settings.firstAsleepPhase().getMeasurementsPerHour());
        assertEquals(4, settings.firstAwakePhase().getMeasurementsPerHour());
    }

    @Test
    void preparingWritesTheJobsProtocolAndPatientKey() throws Exception {
        var settings = AbpmExamSettings.builder().startOfFirstSleepIntervalHour(23).showFiguresAfterMeasurement(true)
                .phases(ImmutableList.of(
                        AbpmExamSettings.AbpmExamPhase.builder().phaseType(ExamPhaseType.ASLEEP).duration(Duration.ofHours(7))
                                .measurementsPerHour(1).buzzer(false).pwaEnabled(false).build(),
                        AbpmExamSettings.AbpmExamPhase.builder().phaseType(ExamPhaseType.AWAKE).duration(Duration.ofHours(17))
                                .measurementsPerHour(3).buzzer(true).pwaEnabled(false).build()))
                .build();
        Job job = prepare(settings);

        // The patient key is the first 15 characters of the job id; for an id such as
        // "123e4567-e89b-12d3-a456-426614174000" that is "123e4567-e89b-1".
        assertEquals(job.getId().substring(0, 15), sim.device.getPatientKey());
        Protocol protocol = sim.device.getProtocol();
        assertEquals(1, protocol.getProtocolNumber());
        assertTrue(protocol.isShowFiguresAfterMeasurement());
        // The 7 asleep hours from 23 cover hours 23 to 5 at one an hour. The 17 awake hours cover
        // 6 to 22 at three an hour, written as the intervals 6–6, 7–7 and 8–22. Each entry lists
        // start hour, end hour and rate.
        assertEquals(List.of(List.of(6, 6, 3), List.of(7, 7, 3), List.of(8, 22, 3), List.of(23, 5, 1)),
                protocol.getIntervals().stream()
                        .map(i -> List.of(i.getStartHour(), i.getEndHour(), i.getMeasurementsPerHour())).toList());

        // The stored job records the recorder's serial number, the patient key as its reference
        // token, and a sent date.
        Job stored = sim.app.store.getValue(JobState.class).find(job.getId()).orElseThrow();
        assertEquals("SIM000000001", stored.getPreparedDevice().getSerialNumber());
        assertEquals(sim.device.getPatientKey(), stored.getPreparedDevice().getDeviceInformation().getReferenceToken());
        assertNotNull(stored.getSentToDeviceDate());
    }

    @Test
    void theRecordingIsReadIntoTheJobAndTheRecorderResetAfterwards() throws Exception {
        Job job = prepare(AbpmExamSettings.builder().build());
        // The simulator records three hours on the default protocol, which must give at least six
        // measurements.
        sim.device.record(Duration.ofHours(3));
        var measured = sim.device.getMeasurements().stream().map(m -> List.of(m.time(), m.sys(), m.dia(), m.hr())).toList();
        assertTrue(measured.size() >= 6);

        // Kept in a variable so that the reset and the later settings read can be matched as
        // following on this same read.
        var check = new DeviceReadSettingsAction(device);
        var read = sim.app.await(DeviceReadRecordingSuccessAction.class, a -> a.getEntity().getId().equals(job.getId()),
                () -> sim.app.store.dispatch(check));
        var events = read.recording.getEvents().stream().map(BPMeasurementEvent.class::cast)
                .map(e -> List.of(e.getTimestamp(), e.getSys(), e.getDias(), e.getHr())).toList();
        // Each event matches the simulator's measurement in time, systolic, diastolic and heart
        // rate, in the same order, and the job in the store holds the same count.
        assertEquals(measured, events);
        assertEquals(measured.size(), sim.app.store.getValue(JobState.class).find(job.getId()).orElseThrow()
                .getRecording().getEvents().size());

        // After reading, the recorder is reset: measurements and patient key are gone. A settings
        // read following on the same check then reports a count of 0 and an empty reference token.
        sim.seen(DeviceResetSuccessAction.class, a -> a.isFollowingOn(check));
        assertTrue(sim.device.getMeasurements().isEmpty());
        assertEquals("", sim.device.getPatientKey());
        var after = sim.seen(DeviceReadSettingsSuccessAction.class, a -> a.isFollowingOn(check) && isMob(a.device)
                && a.device.getDeviceInformation().getMeasurementCount() == 0);
        assertEquals("", after.device.getDeviceInformation().getReferenceToken());
    }

    @Test
    void theRecorderIsShownBusyWhileACommandRunsAndIdleAfterwards() throws Exception {
        // Waits for the busy signal while the settings read runs, then for idle on the same
        // connection; the idle wait dispatches nothing.
        sim.app.await(DeviceSignaledBusyAction.class, a -> a.connectionUuid.equals(device.getConnectionUuid()),
                () -> sim.app.store.dispatch(new DeviceReadSettingsAction(device)));
        sim.app.await(DeviceSignaledIdleAction.class, a -> a.connectionUuid.equals(device.getConnectionUuid()), () -> { });
    }

    @Test
    void aCommunicationErrorBecomesANotification() throws Exception {
        // The expected text is the device manager's localisation for invalid response data.
        String message = DeviceManager.getLocalisationForError(CommunicationException.ERROR.COMMUNICATION_INVALID_RESPONSE_DATA);
        // With three corrupt replies set up, the settings read ends in a notification carrying
        // that message and a failure action for this connection.
        sim.device.setCorruptReplies(3);
        sim.app.await(NotificationAction.class, a -> message.equals(a.getNotification().getMessage()),
                () -> sim.app.store.dispatch(new DeviceReadSettingsAction(device)));
        sim.seen(DeviceReadSettingsFailureAction.class, a -> a.connectionUuid.equals(device.getConnectionUuid()));
    }
}
