/*
 * Runs the GDT jobs end to end against a started TestApplication. Each test first calls start,
 * which stores settings through the PUT route and waits until they are applied. Order files are
 * then dropped into the import folder and awaited until their deletion yields a job. Reports and
 * validation are driven through IntegrationJobs, and the tests assert what lands in the export
 * folder, the integration stage and the job issues. Every wait goes through app.await or
 * TestApplication.until, because import, export and polling run asynchronously.
 */
package de.fenbetia.desktopclient.core.integration.gdt;

import static de.fenbetia.desktopclient.core.integration.IntegrationJobs.PDF;
import static de.fenbetia.desktopclient.core.integration.IntegrationJobs.awaitOnlyIssue;
import static de.fenbetia.desktopclient.core.integration.IntegrationJobs.drop;
import static de.fenbetia.desktopclient.core.integration.IntegrationJobs.reportAndValidate;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.api.ApiResponse;
import de.fenbetia.desktopclient.api.ApiRouter;
import de.fenbetia.desktopclient.configuration.ClientConfigurationState;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationUpdateSuccessAction;
import de.fenbetia.desktopclient.core.integration.Integration;
import de.fenbetia.desktopclient.core.integration.IntegrationJobs;
import de.fenbetia.desktopclient.core.integration.effect.export.IntegrationManualExportConfirmationRequiredAction;
import de.fenbetia.desktopclient.core.integration.effect.export.IntegrationManualExportRequestedAction;
import de.fenbetia.desktopclient.core.integration.effect.export.IntegrationPerformManualExportAction;
import de.fenbetia.desktopclient.core.integration.gdt.effect.export.GdtPerformFileExportAction;
import de.fenbetia.desktopclient.core.integration.gdt.effect.export.GdtPerformFileExportFailureAction;
import de.fenbetia.desktopclient.core.integration.gdt.effect.export.GdtPerformFileExportSuccessAction;
import de.fenbetia.desktopclient.core.integration.gdt.effect.import_.GdtConfigurationAppliedAction;
import de.fenbetia.desktopclient.core.integration.gdt.effect.import_.GdtFileImportAction;
import de.fenbetia.desktopclient.core.integration.gdt.effect.import_.GdtImportEffects;
import de.fenbetia.desktopclient.core.integration.gdt.effect.import_.GdtImportFileDeletedAction;
import de.fenbetia.desktopclient.core.integration.gdt.effect.import_.GdtInvalidFileDetectedAction;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.actions.JobValidateSuccessAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobType;
import de.fenbetia.desktopclient.model.patient.Sex;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GDT jobs as the program runs them: settings stored through the route, an order file dropped
 * into the import folder, the result written into the export folder by the poll or by hand, and
 * the job issues about the export folder.
 */
class GdtIntegrationTest {

    /**
     * Orders are encoded with this charset. The order declares 9206 = 2, its umlauts are read back
     * correctly, and the exported file is decoded with the same charset.
     */
    static final Charset IBM437 = Charset.forName("IBM437");

    @TempDir
    Path home;
    /**
     * Set by start and closed after each test; it stays null if a test fails before starting it.
     */
    TestApplication app;
    Path in;
    Path out;

    /** GDT lines from code/value pairs, each with its length prefix and CR LF. */
    static String gdt(String... codeValues) {
        var text = new StringBuilder();
        // Walks code/value pairs; an odd number of arguments runs past the end of the array.
        for (int i = 0; i < codeValues.length; i += 2) {
            var line = codeValues[i] + codeValues[i + 1] + "\r\n";
            // The prefix counts itself, the code, the value and CR LF: "8000" + "6302" gives
            // 3+4+4+2 = 13, so the line is "01380006302".
            text.append("%03d".formatted(line.length() + 3)).append(line);
        }
        return text.toString();
    }

    /**
     * The import test maps these fields: 3000 to the patient id, 3101 and 3102 to last and first
     * name, 3103 to the birth date, 3110 "2" to female, 3622 and 3623 to height and weight, and
     * 8402 "EKG04" to the ECG job type.
     */
    static final String ORDER = gdt("8000", "6302", "9206", "2", "9218", "02.10", "3000", "P42", "3101", "Müller",
            "3102", "Erika", "3103", "01021970", "3110", "2", "3622", "172.5", "3623", "64.4", "8402", "EKG04");

    @AfterEach
    void close() {
        if (app != null) {
            app.close();
        }
    }

    /** Starts the program and configures GDT through its route; {@code extra} adds members to gdtSettings. */
    private void start(String extra) throws Exception {
        app = TestApplication.startConfigured(home);
        in = Files.createDirectories(home.resolve("in"));
        out = Files.createDirectories(home.resolve("out"));
        // The await wraps the PUT, so the import folder is watched with the new directories before
        // any test drops a file.
        var applied = app.await(GdtConfigurationAppliedAction.class, () -> put(extra)).getGdtSettings();
        assertEquals(in.toString(), applied.getImportDirectory());
    }

    private ApiResponse put(String extra) {
        // extra is inserted after the last member, so it must begin with a comma. Polls of 100 ms,
        // 0.1 s and 0.2 s keep the folder and job-list polls fast enough for the awaits.
        var body = """
                {"gdtActive":true,"gdtSettings":{"importDirectory":"%s","exportDirectory":"%s",
                "importFileName":"order.gdt","exportFileName":"result","importDirectoryPollingInterval":100,
                "pollJobListForExportInitialDelay":"PT0.1S","pollJobListForExportInterval":"PT0.2S"%s}}"""
                .formatted(in, out, extra);
        return app.get(ApiRouter.class).route("PUT", "/api/configuration/gdt-settings", body.getBytes());
    }

    private Job importOrder() throws Exception {
        // An import counts as done once its source file is deleted, and that action carries the
        // new job.
        return app.await(GdtImportFileDeletedAction.class, () -> drop(in.resolve("order.gdt"), ORDER.getBytes(IBM437)))
                .getEntity();
    }

    /**
     * Reads the job's current state from the store, since a job taken from an earlier action can
     * be outdated.
     */
    private Job stored(Job job) {
        return IntegrationJobs.stored(app, job);
    }

    @Test
    void orderFileInTheImportFolderBecomesAJob() throws Exception {
        start("");
        var job = importOrder();
        var patient = job.getPatientData();
        assertEquals("P42", patient.getPatientIdentifier());
        assertEquals("Müller", patient.getMasterData().getLastname());
        assertEquals("Erika", patient.getMasterData().getFirstname());
        assertEquals(LocalDate.of(1970, 2, 1), patient.getVitalParameter().getDateOfBirth());
        assertEquals(Sex.FEMALE, patient.getVitalParameter().getSex());
        // 172.5 rounds to 173, and 64.4 to 64.
        assertEquals(173, patient.getVitalParameter().getHeight());
        assertEquals(64, patient.getVitalParameter().getWeight());
        assertEquals(JobType.ECG, job.getType());
        // A successful import removes the order file and persists the job.
        assertFalse(Files.exists(in.resolve("order.gdt")));
        assertTrue(app.get(JobRepository.class).read(job.getId()).isPresent());

        // reported again (modified, rescanned) while its import runs: imported once
        var imports = new AtomicInteger();
        // Counts the import starts for the duplicate check below; it is disposed right after, so
        // later imports are not counted.
        var counting = app.store.ofType(GdtFileImportAction.class).subscribe(a -> imports.incrementAndGet());
        var settings = app.store.getValue(ClientConfigurationState.class).getConfig().getGdtSettings();
        app.await(GdtImportFileDeletedAction.class, () -> {
            drop(in.resolve("order.gdt"), ORDER.getBytes(IBM437));
            // The watcher's own report plus two direct handle calls for the same path must merge
            // into one import.
            app.get(GdtImportEffects.class).handle(in.resolve("order.gdt"), settings);
            app.get(GdtImportEffects.class).handle(in.resolve("order.gdt"), settings);
        });
        counting.dispose();
        assertEquals(1, imports.get());

        // 8000 = 6301 asks for no examination: reported, and the file stays
        var invalid = app.await(GdtInvalidFileDetectedAction.class,
                () -> drop(in.resolve("order.gdt"), ORDER.replace("80006302", "80006301").getBytes(IBM437)));
        // The problem names field 8000, and the rejected file is left in the import folder instead
        // of being deleted.
        assertTrue(invalid.getGdt().getImportFile().getProblems().stream().anyMatch(p -> "8000".equals(p.getGdtFieldCode())));
        assertTrue(Files.exists(in.resolve("order.gdt")));
        // Two jobs: one from the first import and one from the re-drop; the invalid file added
        // none.
        assertEquals(2, app.store.getValue(JobState.class).getEntities().size());
    }

    @Test
    void readyJobIsExportedSequentiallyThenNumberedAndManualExportAsksWhileAFileIsPending() throws Exception {
        start("");
        var job = importOrder();
        // Returns once the job-list poll has exported the validated job.
        var exported = reportAndValidate(app, job, GdtPerformFileExportSuccessAction.class).getEntity();

        var file = out.resolve("result.gdt");
        // With numbered export off, the name is exportFileName plus ".gdt" in the export folder.
        assertEquals(file.toString(), ((GdtIntegration) exported.getIntegration()).getExportFile().getFullQualifiedFileName());
        assertArrayEquals(PDF, Files.readAllBytes(out.resolve("report.pdf")));
        var bytes = Files.readAllBytes(file);
        var text = new String(bytes, IBM437);
        // The export opens with 8000 = 6310, repeats the order's 9206 = 2 and version 02.10, and
        // echoes 8402 and the patient id.
        assertTrue(text.startsWith("01380006310\r\n01092062\r\n014921802.10\r\n0148402EKG04\r\n0123000P42\r\n"), text);
        // Field 6305 points to the copied report by its full path.
        assertTrue(text.contains("6305" + out.resolve("report.pdf") + "\r\n"), text);
        // The closing 8100 line holds the file's total size as five digits.
        assertTrue(text.endsWith("\r\n0148100%05d\r\n".formatted(bytes.length)), text);
        // The stage reaches FINISHED only after the success action, so it is polled.
        TestApplication.until(() -> stored(job).getIntegration().getStage() == Integration.STAGE.FINISHED);

        // the practice system has not collected result.gdt yet: the page must ask first
        var ask = app.await(IntegrationManualExportConfirmationRequiredAction.class,
                () -> app.dispatchFromPage(new IntegrationManualExportRequestedAction(stored(job))));
        // result.gdt still exists, so a manual request only asks the page and names the pending
        // file.
        assertEquals("result.gdt", ask.getPendingExportFileName());
        // Backdates the file so the overwrite below shows in its modification time.
        Files.setLastModifiedTime(file, FileTime.from(Instant.EPOCH));
        // Confirming through IntegrationPerformManualExportAction overwrites the pending
        // result.gdt under the same name.
        var again = app.await(GdtPerformFileExportSuccessAction.class,
                () -> app.dispatchFromPage(new IntegrationPerformManualExportAction(stored(job))));
        assertTrue(Files.getLastModifiedTime(file).toInstant().isAfter(Instant.EPOCH));
        assertEquals(file.toString(), ((GdtIntegration) again.getEntity().getIntegration()).getExportFile().getFullQualifiedFileName());

        // numbered files never wait for collection
        app.await(ClientConfigurationUpdateSuccessAction.class, () -> put(",\"numberedExport\":true"));
        // A plain request now exports at once, without the confirmation, even though result.gdt is
        // still there.
        app.await(GdtPerformFileExportSuccessAction.class,
                () -> app.dispatchFromPage(new IntegrationManualExportRequestedAction(stored(job))));
        try (var files = Files.list(out)) {
            // result.gdt is left untouched, and the first numbered file is result.001.
            assertEquals(Set.of("result.gdt", "result.001", "report.pdf"),
                    files.map(f -> f.getFileName().toString()).collect(Collectors.toSet()));
        }
    }

    @Test
    void aJobAskedToBeExportedAgainWhileOrAfterItsExportRunsIsWrittenOnce() throws Exception {
        // The one-hour initial delay holds back the job-list poll, so only the dispatches below
        // write files.
        start(",\"numberedExport\":true,\"pollJobListForExportInitialDelay\":\"PT1H\"");
        var first = importOrder();
        var second = importOrder();
        // Validation success is awaited instead of an export success, since the poll is held back.
        reportAndValidate(app, first, JobValidateSuccessAction.class);
        reportAndValidate(app, second, JobValidateSuccessAction.class);
        // One snapshot is reused for every request, so the later ones carry the job as it was
        // before its export.
        var ready = stored(first);
        // Two requests for the same job at once; the await ends at the first job's success.
        app.await(GdtPerformFileExportSuccessAction.class, a -> a.getEntity().getId().equals(first.getId()), () -> {
            app.store.dispatch(new GdtPerformFileExportAction(ready));
            app.store.dispatch(new GdtPerformFileExportAction(ready));
        });
        // the second job's export comes after the stale request, so it shows whether that one wrote a file
        app.await(GdtPerformFileExportSuccessAction.class, a -> a.getEntity().getId().equals(second.getId()), () -> {
            app.store.dispatch(new GdtPerformFileExportAction(ready));
            app.store.dispatch(new GdtPerformFileExportAction(stored(second)));
        });
        // The second job got 002, so neither the duplicate nor the stale request for the first job
        // used up a number.
        try (var files = Files.list(out)) {
            assertEquals(Set.of("result.001", "result.002", "report.pdf"),
                    files.map(f -> f.getFileName().toString()).collect(Collectors.toSet()));
        }
    }

    @Test
    void missingExportFolderAndUncollectedExportAreReportedOnTheJob() throws Exception {
        // PT0S turns an uncollected export file into an issue at once.
        start(",\"exportFileNotCollectedAlertDelay\":\"PT0S\"");
        var job = importOrder();
        Files.delete(out);
        reportAndValidate(app, job, GdtPerformFileExportFailureAction.class);
        // A failed export stays queued for the next poll.
        assertEquals(Integration.STAGE.EXPORT_QUEUED, stored(job).getIntegration().getStage());
        // Validates as the page does until the missing-folder issue is the job's only one.
        awaitOnlyIssue(app, job, GdtJobValidator.GDT_FOLDER_MISSING_ISSUE);

        // the folder is back, but an earlier result.gdt still waits there
        var back = Files.createDirectories(home.resolve("back"));
        // The content does not matter; only the existing name does.
        Files.write(back.resolve("result.gdt"), PDF);
        // Moved in one step, so the poll never sees the folder without the pending file.
        Files.move(back, out, StandardCopyOption.ATOMIC_MOVE);
        // Waits for the next poll's failure, now caused by the pending result.gdt.
        app.await(GdtPerformFileExportFailureAction.class, () -> { });
        // With the folder back, the missing-folder issue gives way to the general one about the
        // uncollected file.
        awaitOnlyIssue(app, job, GdtJobValidator.GDT_GENERAL_ISSUE);
    }

}
