/*
 * Runs the application's main with cleanup flags on a home that a configured run has set up with
 * one stored job, then checks the exit code and which folders remain. --cleanup alone empties
 * .flow/.settings and keeps the jobs folder. Adding --remove-data empties both.
 */
package de.fenbetia.desktopclient.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.model.job.Job;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.commons.io.file.PathUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainApplicationCleanupTest {

    @TempDir
    Path home;

    /**
     * A configured start writes the settings and stores one job. The app is closed before main
     * runs on the same home.
     */
    private Path configureWithAJob() throws Exception {
        try (var app = TestApplication.startConfigured(home)) {
            app.get(JobRepository.class).upsert(Job.builder().id(UUID.randomUUID().toString()).build());
        }
        return home.resolve("jobs");
    }

    /**
     * A folder that is missing counts as empty as well, so the check holds whether cleanup deletes
     * the folder or clears it.
     */
    private static boolean isEmpty(Path directory) throws Exception {
        return !Files.exists(directory) || PathUtils.isEmptyDirectory(directory);
    }

    @Test
    void cleanupRemovesTheConfigurationAndWithRemoveDataTheJobData() throws Exception {
        Path settings = home.resolve(".flow/.settings");
        Path jobs = configureWithAJob();
        var run = TestApplication.runMain(home, "--cleanup");
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(isEmpty(settings), run.output());
        assertFalse(isEmpty(jobs));

        // Sets up again, because the first cleanup removed the configuration.
        jobs = configureWithAJob();
        run = TestApplication.runMain(home, "--cleanup", "--remove-data");
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(isEmpty(settings) && isEmpty(jobs), run.output());
    }

    @Test
    void aFailingCleanupExitsWithOne() throws Exception {
        // .settings is created as a plain file instead of a directory, and cleanup then exits with
        // code 1.
        Files.writeString(Files.createDirectories(home.resolve(".flow")).resolve(".settings"), "not a directory");
        var run = TestApplication.runMain(home, "--cleanup");
        assertEquals(1, run.exitCode(), run.output());
    }
}
