/*
 * Drives an ECG job through validation and rework against the HxhStub server and checks the web
 * viewer state the stub reports. The job is decorated, validated and completed, and the viewer
 * reads "readonly". After rework it is back in READY_FOR_VALIDATION and the viewer reads
 * "editable". A forced server fault then makes a further rework end in JobReworkFailureAction.
 */
package de.fenbetia.desktopclient.job.effects;

import static de.fenbetia.desktopclient.core.hxhapi.HxhStub.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.core.hxhapi.HxhApiClient;
import de.fenbetia.desktopclient.core.hxhapi.HxhStub;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.decorate.HxhReportDecorateSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobReworkAction;
import de.fenbetia.desktopclient.job.actions.JobReworkFailureAction;
import de.fenbetia.desktopclient.job.actions.JobReworkSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobValidateAction;
import de.fenbetia.desktopclient.job.actions.JobValidateSuccessAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobStage;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobReworkEffectsTest {

    @TempDir
    Path home;

    @Test
    void reworkingACompletedEcgJobUnlocksItsWebViewer() throws Exception {
        // Timings are shortened under home before the app starts. The stub adds a one-second
        // report delay.
        HxhStub.shortTimings(home);
        try (var stub = new HxhStub("reportDelaySeconds", "1"); var app = TestApplication.startConfigured(home)) {
            stub.connect(app);
            var readout = HxhStub.ecgReadout(app, 1000);
            Job job = readout.getEntity();
            // Waits for the report decoration that follows the ECG read-out, after which the job
            // moves to READY_FOR_VALIDATION.
            app.await(HxhReportDecorateSuccessAction.class, () -> app.store.dispatch(readout));
            TestApplication.until(() -> stored(app, job).getStage() == JobStage.READY_FOR_VALIDATION);
            app.await(JobValidateSuccessAction.class, () -> app.dispatchFromPage(new JobValidateAction(stored(app, job))));
            TestApplication.until(() -> stored(app, job).getStage() == JobStage.COMPLETED);
            var api = app.get(HxhApiClient.class);
            // After validation and completion, the stub's web viewer config reads "readonly".
            assertEquals("readonly", api.getWebViewerConfig(job.getId(), stub.credentials(), Duration.ofSeconds(10)).state());

            app.await(JobReworkSuccessAction.class, () -> app.dispatchFromPage(new JobReworkAction(stored(app, job))));
            TestApplication.until(() -> stored(app, job).getStage() == JobStage.READY_FOR_VALIDATION);
            // Rework returns the job to READY_FOR_VALIDATION, and the viewer becomes "editable".
            assertEquals("editable", api.getWebViewerConfig(job.getId(), stub.credentials(), Duration.ofSeconds(10)).state());

            // The stub is told to answer with status 500, so the next rework ends in
            // JobReworkFailureAction.
            stub.control("POST", "/stub/fault?status=500");
            app.await(JobReworkFailureAction.class, () -> app.dispatchFromPage(new JobReworkAction(stored(app, job))));
        }
    }
}
