/*
 * Tests MainApplication's command line. A full start through TestApplication.runMain with no
 * options runs the start-up, stops at the licence check and ends with exit code 0. In-process runs
 * with RecordingApplication check that -D and --property set system properties and that --loglevel
 * sets the root level before the mode is chosen, and that --help wins over --cleanup. They also
 * check that malformed options or a broken logging file exit with 1. Every system property, the
 * logger level and user.home that a test changes are restored in finally blocks.
 */
package de.fenbetia.desktopclient.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.ui.MainApplicationHelpTest.RecordingApplication;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class MainApplicationTest {

    @TempDir
    Path home;

    /** Runs configureAndStart in this JVM and returns the usage it printed; the application records the exit. */
    private static String run(RecordingApplication application, String... args) {
        var original = System.out;
        var out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            application.configureAndStart(args);
        } finally {
            // Restored even when the start throws, so later tests print to the real console again.
            System.setOut(original);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The README start command without options, run with or without a display: the licence check ends it. */
    @Test
    void theGuiStartRunsTheStartUpThenRefusesTheLicenceAndExitsWithZero() throws Exception {
        var run = TestApplication.runMain(home);
        // Exit code 0 together with the log lines shows the whole path ran: beans were wired, the
        // application started, the licence was refused and the graceful shutdown tasks finished.
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("Wired beans"), run.output());
        assertTrue(run.output().contains("Starting application 'Desktop-Client'"), run.output());
        assertTrue(run.output().contains("Invalid license detected"), run.output());
        assertTrue(run.output().contains("Graceful shutdown tasks finished"), run.output());
    }

    @Test
    void propertiesAndTheLogLevelApplyBeforeTheModeAndHelpWinsOverTheOtherModes() {
        var root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        Level level = root.getLevel();
        try {
            var application = new RecordingApplication();
            // All options come before the two modes; --help is listed ahead of --cleanup, and only
            // help may take effect.
            String usage = run(application, "-D", "ui.test.a=1", "--property=ui.test.b=2", "--loglevel", "WARN",
                    "--help", "--cleanup");
            assertTrue(usage.contains("--property <NAME=VALUE>"), usage);
            assertFalse(usage.contains("FATAL"), usage);
            assertNull(application.exitStatus);
            // Both property forms took effect even though the run ended with help, so options are
            // applied before the mode runs.
            assertEquals("1", System.getProperty("ui.test.a"));
            assertEquals("2", System.getProperty("ui.test.b"));
            assertEquals(Level.WARN, root.getLevel());
        } finally {
            System.clearProperty("ui.test.a");
            System.clearProperty("ui.test.b");
            root.setLevel(level);
        }
    }

    @Test
    void malformedOptionsAndABadLoggingFileExitWithOne() throws Exception {
        // The cases are a -D value without '=', a -D value with two '=', an unknown level "LOUD"
        // that comes before --help, and a report request that gives only an output.
        for (String[] args : new String[][] {{"-D", "ui.test.c", "--help"}, {"-D", "ui.test.c=1=2", "--help"},
                {"--loglevel", "LOUD", "--help"}, {"--create-report", "--output", "x.pdf"}}) {
            var application = new RecordingApplication();
            run(application, args);
            assertEquals(1, application.exitStatus, String.join(" ", args));
            // A rejected -D option must not leave a half-applied property behind.
            assertNull(System.getProperty("ui.test.c"));
        }

        // Writes a logging file with an invalid level under home/.flow; user.home is then pointed
        // at home so the start reads this file.
        Files.writeString(Files.createDirectories(home.resolve(".flow")).resolve("flow-logging.properties"), "ROOT=LOUD");
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            var application = new RecordingApplication();
            run(application, "--help");
            // Even --help exits with 1 here, because the logging file is read before the mode is
            // handled.
            assertEquals(1, application.exitStatus);
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
