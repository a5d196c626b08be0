package de.fenbetia.desktopclient.core.hxhapi;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.configuration.InstallationConfigurationState;
import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.DeviceClass;
import de.fenbetia.desktopclient.core.device.effect.read.recording.DeviceReadRecordingSuccessAction;
import de.fenbetia.desktopclient.core.device.information.ecg.ECGDeviceInformation;
import de.fenbetia.desktopclient.core.device.type.DeviceType;
import de.fenbetia.desktopclient.core.device.type.DeviceTypeName;
import de.fenbetia.desktopclient.core.hxhapi.credentials.HxhCredentials;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.load.HxhCredentialsLoadSuccessAction;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.status.HxhGetReportUpdatesSuccessAction;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.status.HxhReportPollingEffects;
import de.fenbetia.desktopclient.core.recording.Recording;
import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;
import de.fenbetia.desktopclient.core.recording.event.ecg.EcgRecordingEvent;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.actions.JobCreateSuccessAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobSource;
import de.fenbetia.desktopclient.model.job.JobStage;
import de.fenbetia.desktopclient.model.job.exam.EcgExamSettings;
import de.fenbetia.desktopclient.model.patient.MasterData;
import de.fenbetia.desktopclient.model.patient.PatientData;
import de.fenbetia.stubs.hxh.HxhStubServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * The HXH stand-in (stubs/hxh) started in the test JVM on a free port, against the Azurite that
 * stubs/hxh/start.sh runs; the JVM needs the flags start.sh writes to jvm.args (README). Tests
 * begin behind the token decryption: {@link #connect} hands the store credentials for the stand-in.
 */
public final class HxhStub implements AutoCloseable {

    private final HxhStubServer server;

    /** @param settings hxh.stub.* settings without the prefix, as name, value, name, value... */
    public HxhStub(String... settings) throws Exception {
        if (System.getProperty("hxh.stub.keystore") == null) {
            throw new IllegalStateException("Run stubs/hxh/start.sh and pass target/hxh-stub/jvm.args to the test JVM");
        }
        Map<String, String> config = new HashMap<>();
        System.getProperties().forEach((k, v) -> config.put(k.toString(), v.toString()));
        config.put("hxh.stub.port", "0");
        for (int i = 0; i < settings.length; i += 2) {
            config.put("hxh.stub." + settings[i], settings[i + 1]);
        }
        server = new HxhStubServer(config).start();
    }

    public HxhCredentials credentials() {
        return new HxhCredentials(server.baseUrl(), "stub-access-token", "stub-function-key");
    }

    /** Calls a test control of the stand-in, e.g. ("POST", "/stub/fault?status=503"). */
    public void control(String method, String path, byte... body) {
        var request = HttpRequest.newBuilder(URI.create(server.baseUrl() + path))
                .method(method, HttpRequest.BodyPublishers.ofByteArray(body)).build();
        try (var client = HttpClient.newHttpClient()) {
            int status = client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            if (status != 200) {
                throw new IllegalStateException(path + " answered " + status);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes ~/.flow/hxh/hxh.properties with short poll intervals before the program starts. */
    public static void shortTimings(Path home) throws Exception {
        Path dir = Files.createDirectories(home.resolve(".flow/hxh"));
        Files.writeString(dir.resolve("hxh.properties"), """
                quickview.poll.interval.seconds=1
                report.poll.interval.seconds=1
                report.update.poll.interval.seconds=1
                firmware.poll.interval.seconds=1
                """);
    }

    /**
     * Hands the store the credentials as a decrypted token would and waits for the first report
     * poll, which marks them valid; the poll's first delay is shortened for that.
     */
    public void connect(TestApplication app) throws Exception {
        long delay = HxhReportPollingEffects.initialReportPollDelayMilliseconds;
        HxhReportPollingEffects.initialReportPollDelayMilliseconds = 200;
        try {
            app.await(HxhGetReportUpdatesSuccessAction.class,
                    () -> app.store.dispatch(new HxhCredentialsLoadSuccessAction(credentials())));
        } finally {
            HxhReportPollingEffects.initialReportPollDelayMilliseconds = delay;
        }
    }

    /**
     * Puts an ECG job prepared for an HXR AI recorder into the store, with a GTM recording of
     * {@code gtmBytes} and its log in the job's blob folder, and returns the readout result as
     * DeviceManager reports it; dispatching it starts the upload.
     */
    public static DeviceReadRecordingSuccessAction ecgReadout(TestApplication app, int gtmBytes) throws Exception {
        String installationId = app.store.getValue(InstallationConfigurationState.class).getInstallationId();
        PatientData patient = PatientData.builder().patientIdentifier("P-0815")
                .masterData(MasterData.builder().firstname("Max").lastname("Mustermann").build()).build();
        Device device = Device.builder().serialNumber("HXR0815").connectionUuid(UUID.randomUUID().toString())
                .deviceType(DeviceType.builder().deviceClass(DeviceClass.HEARTX).name(DeviceTypeName.HXR_KI).build())
                .deviceInformation(ECGDeviceInformation.builder().recordTimeInMinutes(24 * 60).build()).build();
        Job job = Job.builder().id(UUID.randomUUID().toString()).jobSource(JobSource.MANUAL).stage(JobStage.DEVICE_PREPARED)
                .responsibleInstallationId(installationId).patientData(patient)
                .examSettings(EcgExamSettings.builder().build()).preparedDevice(device).build();
        app.store.dispatch(new JobCreateSuccessAction(job));
        var repository = app.get(JobRepository.class);
        TestApplication.until(() -> repository.read(job.getId()).isPresent());
        byte[] gtm = new byte[gtmBytes];
        new Random().nextBytes(gtm);
        var event = EcgRecordingEvent.builder().timestamp(LocalDateTime.now())
                .gtmBlob(repository.createBlob(job, job.getId() + "_ecgRecording.gtm", new ByteArrayInputStream(gtm)))
                .logBlob(repository.createBlob(job, job.getId() + "_ecgRecording.log", new ByteArrayInputStream(gtm, 0, 100)))
                .build();
        Recording recording = Recording.builder().id(UUID.randomUUID().toString()).events(ImmutableList.<RecordingEvent>of(event))
                .importedAt(LocalDateTime.now()).device(device).patientData(patient).build();
        return new DeviceReadRecordingSuccessAction(recording, device, installationId, job);
    }

    /** The job as the store holds it now. */
    public static Job stored(TestApplication app, Job job) {
        return app.store.getValue(JobState.class).find(job.getId()).orElseThrow();
    }

    @Override
    public void close() {
        server.stop();
    }
}
