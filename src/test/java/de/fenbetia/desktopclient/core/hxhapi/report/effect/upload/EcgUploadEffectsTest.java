/*
 * Checks the upload of an ECG readout's GTM recording and its log to blob storage, reading the
 * blobs back through an upload target from the stub. The first test uploads 5 MiB. Each blob must
 * carry a sourcemd5 metadata value equal to the MD5 of the local blob file, and the recording must
 * be committed as two blocks. The log's name is built from the job id, the serial number and the
 * import time. The second test makes the stub fail with HTTP 500 and expects the UPLOAD_FAILED
 * stage and an upload job issue. It then clears the fault and retries from the page until the
 * stage is WAITING_FOR_QUICK_VIEW and the issue is gone.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.upload;

import static de.fenbetia.desktopclient.core.hxhapi.HxhStub.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobClientBuilder;
import com.azure.storage.blob.models.BlockListType;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.core.hxhapi.HxhAiAnalysis.HxhStage;
import de.fenbetia.desktopclient.core.hxhapi.HxhApiClient;
import de.fenbetia.desktopclient.core.hxhapi.HxhStub;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.status.HxhGetReportUpdatesSuccessAction;
import de.fenbetia.desktopclient.core.recording.event.ecg.EcgRecordingEvent;
import de.fenbetia.desktopclient.job.JobIssueState;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobStage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EcgUploadEffectsTest {

    @TempDir
    Path home;

    @Test
    void theRecordingAndItsLogAreUploadedInBlocksWithTheirMd5() throws Exception {
        try (var stub = new HxhStub(); var app = TestApplication.startConfigured(home)) {
            stub.connect(app);
            // 5 << 20 is 5,242,880 bytes, big enough for the recording to be committed in the two
            // blocks checked below.
            var readout = HxhStub.ecgReadout(app, 5 << 20);
            Job job = readout.getEntity();
            app.await(EcgGtmUploadSuccessAction.class, () -> app.store.dispatch(readout));
            assertEquals(JobStage.WAITING_FOR_REPORT, stored(app, job).getStage());
            assertEquals(HxhStage.WAITING_FOR_QUICK_VIEW, stored(app, job).getHxhAiAnalysis().getStage());

            var event = (EcgRecordingEvent) readout.recording.getEvents().getFirst();
            var gtm = blob(app, stub, "recordings/" + job.getId() + ".gtm");
            assertEquals(md5(app, job, event.getGtmBlob().getBlobName()), gtm.getProperties().getMetadata().get("sourcemd5"));
            assertEquals(2, gtm.getBlockBlobClient().listBlocks(BlockListType.COMMITTED).getCommittedBlocks().size());
            // The log's blob name uses the recording's import time formatted to the second as
            // yyyyMMddHHmmss, so the time must come from the same recording the program uploaded,
            // not from the clock.
            var log = blob(app, stub, "hxr_logs/" + job.getId() + "_HXR0815_"
                    + readout.recording.getImportedAt().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".txt");
            assertEquals(md5(app, job, event.getLogBlob().getBlobName()), log.getProperties().getMetadata().get("sourcemd5"));
        }
    }

    @Test
    void aFailedUploadBecomesAJobIssueAndIsRetriedFromThePage() throws Exception {
        HxhStub.shortTimings(home);
        try (var stub = new HxhStub(); var app = TestApplication.startConfigured(home)) {
            stub.connect(app);
            var readout = HxhStub.ecgReadout(app, 1000);
            Job job = readout.getEntity();
            // The fault is set before dispatching, so the very first upload attempt already fails.
            stub.control("POST", "/stub/fault?status=500");
            app.await(EcgGtmUploadFailureAction.class, () -> app.store.dispatch(readout));
            assertEquals(HxhStage.UPLOAD_FAILED, stored(app, job).getHxhAiAnalysis().getStage());
            TestApplication.until(() -> hasUploadIssue(app, job));

            // The service is back; once a poll has confirmed the credentials, the page's retry uploads.
            app.await(HxhGetReportUpdatesSuccessAction.class, () -> stub.control("DELETE", "/stub/fault"));
            app.await(EcgGtmUploadSuccessAction.class, () -> app.dispatchFromPage(new EcgGtmUploadRetryAction(job)));
            assertEquals(HxhStage.WAITING_FOR_QUICK_VIEW, stored(app, job).getHxhAiAnalysis().getStage());
            // The issue may be cleared later than the success action arrives, so its absence is
            // polled.
            TestApplication.until(() -> !hasUploadIssue(app, job));
        }
    }

    private static boolean hasUploadIssue(TestApplication app, Job job) {
        return app.store.getValue(JobIssueState.class).getEntities().stream()
                .anyMatch(i -> job.getId().equals(i.getJobId()) && EcgUploadEffects.ECG_UPLOAD_ISSUE.equals(i.getIssueKey()));
    }

    /** The uploaded blob, reached with an upload target the stand-in hands out. */
    private static BlobClient blob(TestApplication app, HxhStub stub, String name) throws Exception {
        // Asks the program's API client for a target for this blob name with a ten-second
        // duration. It then builds a client from the target's storage account, container and SAS
        // token, which reads the uploaded blob's properties and blocks.
        var target = app.get(HxhApiClient.class).getUploadTargetConfig(stub.credentials(), name, Duration.ofSeconds(10));
        return new BlobClientBuilder().endpoint("https://" + target.storageAccount() + ".blob.core.windows.net")
                .sasToken(target.sasToken()).containerName(target.container()).blobName(name).buildClient();
    }

    private static String md5(TestApplication app, Job job, String blobName) throws Exception {
        byte[] data = Files.readAllBytes(app.get(JobRepository.class).resolveBlobPath(job, blobName));
        // HexFormat.of() writes lowercase hex without separators, so the stored metadata must use
        // the same form for the equality to hold.
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }
}
