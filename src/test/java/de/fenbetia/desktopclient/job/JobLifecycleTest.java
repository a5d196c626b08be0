/*
 * Runs one job through the application as the web page would, then restarts on the same home
 * directory to check what startup does with stored jobs. The first run creates a job, changes it,
 * hides it and deletes it, waiting each time until the repository and the JobState store agree. It
 * then writes two jobs straight into the repository for the second run. The second run dispatches
 * ApplicationStartupAction and expects two things: the long-hidden job is deleted, and the waiting
 * ABPM job moves to READY_FOR_VALIDATION. That job is then completed through the HTTP API and
 * reworked.
 */
package de.fenbetia.desktopclient.job;

import static de.fenbetia.desktopclient.TestApplication.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teamdev.jxbrowser.net.HttpStatus;

import de.fenbetia.depositbox.BlobFileReference;
import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.api.ApiRouter;
import de.fenbetia.desktopclient.configuration.InstallationConfigurationState;
import de.fenbetia.desktopclient.core.entity.permission.EntityPermissionState;
import de.fenbetia.desktopclient.job.actions.JobChangeAction;
import de.fenbetia.desktopclient.job.actions.JobCreateAction;
import de.fenbetia.desktopclient.job.actions.JobCreateSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobDeleteAction;
import de.fenbetia.desktopclient.job.actions.JobDeleteSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobHideAction;
import de.fenbetia.desktopclient.job.actions.JobReworkAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobFindings;
import de.fenbetia.desktopclient.model.job.JobStage;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;
import de.fenbetia.desktopclient.ui.application.effect.startup.ApplicationStartupAction;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobLifecycleTest {

    /** Waits until the job in the store and in the deposit box both match (or both are gone, for null). */
    private static void untilStoredAndInState(TestApplication app, String id, Predicate<Job> match) throws Exception {
        // With a null predicate the job must be absent. Otherwise it must be present and match.
        Predicate<Optional<Job>> matches = job -> match == null ? job.isEmpty() : job.filter(match).isPresent();
        // The repository copy and the store copy must both satisfy the condition in the same poll
        // before the wait ends.
        until(() -> matches.test(app.get(JobRepository.class).read(id))
                && matches.test(app.store.getValue(JobState.class).find(id)));
    }

    private static Job inState(TestApplication app, String id) {
        return app.store.getValue(JobState.class).find(id).orElseThrow();
    }

    /**
     * Hands the request directly to ApiRouter with a UTF-8 body and returns only the status,
     * without going through the browser.
     */
    private static HttpStatus route(TestApplication app, String method, String path, String body) {
        return app.get(ApiRouter.class).route(method, path, body.getBytes(StandardCharsets.UTF_8)).status();
    }

    @Test
    void aJobGoesThroughItsLifecycleAsThePageDispatchesIt(@TempDir java.nio.file.Path home) throws Exception {
        String abpm = UUID.randomUUID().toString();
        String old = UUID.randomUUID().toString();
        try (var app = TestApplication.startConfigured(home)) {
            // Creation is dispatched as if from the page. The id is read from the
            // JobCreateSuccessAction that await returns.
            String id = app.await(JobCreateSuccessAction.class, () -> app.dispatchFromPage(new JobCreateAction())).getEntity().getId();
            untilStoredAndInState(app, id, job -> job.getStage() == JobStage.CREATE);
            // Waits until entity permissions exist for the new job before dispatching the change,
            // which is filtered by field.
            until(() -> app.store.getValue(EntityPermissionState.class).find(inState(app, id)).isPresent());

            // The summary is writable, the report reference is not.
            var partial = inState(app, id).with(j -> j.findings(JobFindings.builder().summary("normal").build())
                    .reportBlobFileReference(new BlobFileReference("r.pdf", "0", 1, LocalDateTime.now())));
            // Both field paths are offered. The summary is applied, and the change also moves the
            // job from CREATE to READY_FOR_ASSIGNMENT. The report reference is dropped, which the
            // null check below confirms.
            app.dispatchFromPage(new JobChangeAction(id, partial, Set.of("findings.summary", "reportBlobFileReference")));
            untilStoredAndInState(app, id, job -> "normal".equals(job.getFindings().getSummary())
                    && job.getStage() == JobStage.READY_FOR_ASSIGNMENT);
            assertNull(inState(app, id).getReportBlobFileReference());

            // The job must be hidden in both places before the delete is dispatched. Passing null
            // then waits until it is gone from both.
            app.dispatchFromPage(new JobHideAction(inState(app, id)));
            untilStoredAndInState(app, id, Job::isHidden);
            app.dispatchFromPage(new JobDeleteAction(inState(app, id)));
            untilStoredAndInState(app, id, null);

            // For the next start: an ABPM job waiting for its report, whose file is there, and a
            // job hidden 40 days ago.
            var repository = app.get(JobRepository.class);
            // The installation id from the configured state becomes both creator and responsible
            // installation of the waiting ABPM job.
            String installation = app.store.getValue(InstallationConfigurationState.class).getInstallationId();
            Job waiting = Job.builder().id(abpm).createdBy(installation).responsibleInstallationId(installation)
                    .stage(JobStage.WAITING_FOR_REPORT).examSettings(AbpmExamSettings.builder().build()).build();
            repository.upsert(waiting);
            // The blob is created from a real file under home, so the report file exists when the
            // second run starts.
            var report = repository.createBlob(waiting, "report.pdf", Files.writeString(home.resolve("report.pdf"), "%PDF"));
            repository.upsert(waiting.with(j -> j.reportBlobFileReference(report)));
            // A hidden job whose stage changed 40 days ago. The second run is expected to delete
            // it at startup.
            repository.upsert(Job.builder().id(old).hidden(true).jobStageChangedAt(Instant.now().minus(Duration.ofDays(40))).build());
        }
        // The app is created without being started. Startup is dispatched by hand inside await, so
        // the delete of the old job that startup causes is caught.
        try (var app = TestApplication.create(home)) {
            app.await(JobDeleteSuccessAction.class, deleted -> deleted.getEntity().getId().equals(old),
                    () -> app.store.dispatch(new ApplicationStartupAction()));
            untilStoredAndInState(app, old, null);
            untilStoredAndInState(app, abpm, job -> job.getStage() == JobStage.READY_FOR_VALIDATION);

            // POST complete with a summary returns OK, and the job reaches COMPLETED with summary
            // "fine".
            assertEquals(HttpStatus.OK, route(app, "POST", "/api/jobs/" + abpm + "/complete", "{\"findings\":{\"summary\":\"fine\"}}"));
            untilStoredAndInState(app, abpm, job -> job.getStage() == JobStage.COMPLETED && "fine".equals(job.getFindings().getSummary()));
            // Once the job is completed, a PATCH of the summary is refused with FORBIDDEN.
            assertEquals(HttpStatus.FORBIDDEN, route(app, "PATCH", "/api/jobs/" + abpm, "{\"findings\":{\"summary\":\"late\"}}"));

            // Rework of the completed ABPM job brings it back to READY_FOR_VALIDATION.
            app.dispatchFromPage(new JobReworkAction(inState(app, abpm)));
            untilStoredAndInState(app, abpm, job -> job.getStage() == JobStage.READY_FOR_VALIDATION);
        }
    }
}
