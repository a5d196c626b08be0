/*
 * Covers the report path after an ECG upload, with short poll intervals and
 * hxh.stub.reportDelaySeconds set to 2. The first test waits for the decorated report and checks
 * the job's analysis info and the checksum and blob reference of the decorate action. It also
 * checks that the PDF carries the patient's last name as text with the last_name form field gone,
 * and it reads the findings text. A report update posted to the stub must then replace the report,
 * set the update time and raise the report-updated job issue. The second test makes the stub serve
 * a report whose checksum does not match, which must store no report and raise the failure issue.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.download;

import static de.fenbetia.desktopclient.core.hxhapi.HxhStub.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.core.hxhapi.HxhAiAnalysis.HxhStage;
import de.fenbetia.desktopclient.core.hxhapi.HxhStub;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.decorate.HxhReportDecorateSuccessAction;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.upload.EcgGtmUploadSuccessAction;
import de.fenbetia.desktopclient.core.report.effect.decorate.EcgReportDecorator;
import de.fenbetia.desktopclient.job.JobIssueState;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobStage;

import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HxhReportDownloadEffectsTest {

    @TempDir
    Path home;

    @Test
    void theQuickViewAndThenTheCheckedDecoratedReportReachTheJobAndAnUpdateReplacesIt() throws Exception {
        HxhStub.shortTimings(home);
        try (var stub = new HxhStub("reportDelaySeconds", "2"); var app = TestApplication.startConfigured(home)) {
            // connect hands over the credentials and waits for a first report poll, so the upload
            // below runs with credentials already marked valid.
            stub.connect(app);
            var readout = HxhStub.ecgReadout(app, 1000);
            Job job = readout.getEntity();
            var first = app.await(HxhReportDecorateSuccessAction.class, () -> app.store.dispatch(readout));
            Job done = stored(app, job);
            assertEquals(HxhStage.COMPLETED, done.getHxhAiAnalysis().getStage());
            assertTrue(done.getHxhAiAnalysis().getReportInfo().getQuickViewUrl().endsWith("/webviewer/" + job.getId()));
            assertEquals(first.serverChecksum, done.getHxhAiAnalysis().getReportInfo().getServerChecksum());
            assertEquals(first.blobFileReference, done.getReportBlobFileReference());
            // The stage change to READY_FOR_VALIDATION may come after the decorate action, so it
            // is polled instead of read once.
            TestApplication.until(() -> stored(app, job).getStage() == JobStage.READY_FOR_VALIDATION);
            Path report = app.get(JobRepository.class).getReportBlobPath(done);
            try (var pdf = Loader.loadPDF(report.toFile())) {
                assertTrue(new PDFTextStripper().getText(pdf).contains("Mustermann"));
                // The name must appear in the page text while the last_name field no longer exists
                // in the form.
                assertNull(pdf.getDocumentCatalog().getAcroForm().getField("last_name"));
            }
            assertEquals("Sinus rhythm, revision 1", app.get(EcgReportDecorator.class).readFindingsText(report).orElseThrow());

            var updated = app.await(HxhReportDecorateSuccessAction.class,
                    () -> stub.control("POST", "/stub/reports/" + job.getId() + "/update"));
            done = stored(app, job);
            // The replacement is recognised by a new server checksum and by the findings text
            // moving from revision 1 to revision 2.
            assertNotEquals(first.serverChecksum, updated.serverChecksum);
            assertNotNull(done.getHxhAiAnalysis().getReportInfo().getReportUpdatedAt());
            report = app.get(JobRepository.class).getReportBlobPath(done);
            assertEquals("Sinus rhythm, revision 2", app.get(EcgReportDecorator.class).readFindingsText(report).orElseThrow());
            TestApplication.until(() -> hasIssue(app, job, HxhReportDownloadEffects.ECG_REPORT_UPDATED_ISSUE));
        }
    }

    @Test
    void aReportThatDoesNotMatchItsChecksumIsNotStoredAndBecomesAJobIssue() throws Exception {
        HxhStub.shortTimings(home);
        try (var stub = new HxhStub("reportDelaySeconds", "2"); var app = TestApplication.startConfigured(home)) {
            stub.connect(app);
            var readout = HxhStub.ecgReadout(app, 1000);
            Job job = readout.getEntity();
            // The upload is awaited first, so the mismatch control names a job the stub has
            // already received.
            app.await(EcgGtmUploadSuccessAction.class, () -> app.store.dispatch(readout));
            var failure = app.await(HxhReportDownloadFailureAction.class,
                    () -> stub.control("POST", "/stub/reports/" + job.getId() + "/checksum-mismatch"));
            assertTrue(failure.errorMessage.startsWith("Checksum mismatch"), failure.errorMessage);
            assertNull(stored(app, job).getReportBlobFileReference());
            TestApplication.until(() -> hasIssue(app, job, HxhReportDownloadEffects.ECG_REPORT_FAILURE_ISSUE));
        }
    }

    /**
     * True when any issue in the store has both this job's id and the key; how many such issues
     * there are is not checked.
     */
    private static boolean hasIssue(TestApplication app, Job job, String issueKey) {
        return app.store.getValue(JobIssueState.class).getEntities().stream()
                .anyMatch(i -> job.getId().equals(i.getJobId()) && issueKey.equals(i.getIssueKey()));
    }
}
