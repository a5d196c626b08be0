/*
 * Checks that reading out an HXR EDF recording copies its EDF blob into an EDF folder inside the
 * jobs folder, under a name built from patient, recording time and device serial. The helper read
 * stores the EDF bytes as a blob of the job, deletes the blob file if asked, and dispatches
 * DeviceReadRecordingSuccessAction for the job. The test then waits for the success or failure
 * action that the export answers with.
 */
package de.fenbetia.desktopclient.job.effects;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.DeviceClass;
import de.fenbetia.desktopclient.core.device.effect.read.recording.DeviceReadRecordingSuccessAction;
import de.fenbetia.desktopclient.core.device.type.DeviceType;
import de.fenbetia.desktopclient.core.device.type.DeviceTypeName;
import de.fenbetia.desktopclient.core.recording.event.ReturnCodeProvider;
import de.fenbetia.desktopclient.core.recording.event.ecg.EcgRecordingEvent;
import de.fenbetia.desktopclient.core.report.AbpmJobs;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.job.actions.EdfExportFailureAction;
import de.fenbetia.desktopclient.job.actions.EdfExportSuccessAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.exam.EcgExamSettings;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EdfExportEffectsTest {

    @TempDir
    Path home;

    @Test
    void theEdfOfAReadHxrEdfRecordingIsCopiedIntoTheJobDataFolder() throws Exception {
        // An ECG job with no recording of its own. The recording only arrives with the dispatched
        // read-out.
        Job copied = AbpmJobs.job(List.of()).with(j -> j.examSettings(EcgExamSettings.builder().build()).recording(null));
        // A second job that differs only in id, used for the case where the blob file is lost.
        Job lost = copied.with(j -> j.id(UUID.randomUUID().toString()));
        AbpmJobs.store(home, home.resolve("jobs"), copied, lost);
        try (var app = TestApplication.startConfigured(home)) {
            // Arbitrary bytes, compared byte for byte with the exported copy.
            byte[] edf = "0       EDF of the recording".getBytes();

            var exported = app.await(EdfExportSuccessAction.class, () -> read(app, copied, edf, false));
            // The expected file name joins last name, first name, date, time and serial HXR42, and
            // sits in EDF_DIR_NAME inside the jobs folder.
            Path target = home.resolve("jobs").resolve(EdfExportEffects.EDF_DIR_NAME).resolve("Mustermann_Erika_2024-03-04_1000_HXR42.edf");
            assertEquals(target.toString(), exported.path);
            assertArrayEquals(edf, Files.readAllBytes(target));

            // With the blob file deleted, the export fails, and the message names the missing EDF
            // source file.
            var failure = app.await(EdfExportFailureAction.class, () -> read(app, lost, edf, true));
            assertTrue(failure.errorMessage.startsWith("EDF source file does not exist"), failure.errorMessage);
        }
    }

    /** Dispatches the read-out of an HXR EDF recording whose EDF blob is stored (and then lost, if asked). */
    private static void read(TestApplication app, Job job, byte[] edf, boolean lose) {
        try {
            var repository = app.get(JobRepository.class);
            // The blob is created first so resolveBlobPath can locate its file when the lost case
            // deletes it.
            var blob = repository.createBlob(job, "recording.edf", new ByteArrayInputStream(edf));
            if (lose) {
                Files.delete(repository.resolveBlobPath(job, blob));
            }
            // A device of class HEARTX and type HXR_EDF with serial HXR42, which appears in the
            // exported file name.
            var device = Device.builder().serialNumber("HXR42").connectionUuid(UUID.randomUUID().toString())
                    .deviceType(DeviceType.builder().deviceClass(DeviceClass.HEARTX).name(DeviceTypeName.HXR_EDF).build()).build();
            // A single event with the standard return code whose edfBlob points at the stored
            // blob.
            var event = EcgRecordingEvent.builder().index(1).timestamp(AbpmJobs.START)
                    .returnCode(ReturnCodeProvider.STANDARD_MEASUREMENT.get()).edfBlob(blob).build();
            // Reuses the recording AbpmJobs builds around this one event and swaps in the HXR
            // device.
            var recording = AbpmJobs.job(List.of(event)).getRecording().with(r -> r.device(device));
            app.store.dispatch(new DeviceReadRecordingSuccessAction(recording, device, job));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
