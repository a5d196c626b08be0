package de.fenbetia.desktopclient.core.integration;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.job.JobIssueState;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.actions.JobPerformValidationAction;
import de.fenbetia.desktopclient.job.actions.JobReportCreateSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobValidateAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobIssue;
import de.fenbetia.rx.models.Action;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

/** Steps the GDT and HL7 job tests share. */
public final class IntegrationJobs {

    public static final byte[] PDF = "%PDF-1.4 report".getBytes();

    private IntegrationJobs() {
    }

    /** Puts the file in place at once, as a practice system should (written aside, then moved). */
    public static void drop(Path file, byte[] content) {
        try {
            var part = Files.write(file.resolveSibling(file.getFileName() + ".part"), content);
            Files.move(part, file, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Job stored(TestApplication app, Job job) {
        return app.store.getValue(JobState.class).find(job.getId()).orElseThrow();
    }

    /** Gives the job its report, as the report step does, and validates it from the page. */
    public static <A extends Action> A reportAndValidate(TestApplication app, Job job, Class<A> outcome) throws Exception {
        var report = app.get(JobRepository.class).createBlob(job, "report.pdf", new ByteArrayInputStream(PDF));
        app.store.dispatch(new JobReportCreateSuccessAction(job, report));
        return app.await(outcome, () -> app.dispatchFromPage(new JobValidateAction(job)));
    }

    /** Validates as the page asks for it until the job's only issue is the given one. */
    public static void awaitOnlyIssue(TestApplication app, Job job, String issueKey) throws InterruptedException {
        TestApplication.until(() -> {
            app.dispatchFromPage(new JobPerformValidationAction());
            return app.store.getValue(JobIssueState.class).getEntities(i -> job.getId().equals(i.getJobId()))
                    .stream().map(JobIssue::getIssueKey).toList().equals(List.of(issueKey));
        });
    }
}
