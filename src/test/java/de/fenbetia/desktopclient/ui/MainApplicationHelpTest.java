/*
 * Runs MainApplication.configureAndStart in this JVM with System.out captured, and checks two
 * things: --help prints the usage and returns without an exit, and an unknown option prints the
 * usage and exits with status 1. RecordingApplication overrides systemExit to store the status
 * instead of ending the JVM, so a null exitStatus means no exit was requested.
 */
package de.fenbetia.desktopclient.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MainApplicationHelpTest {

    static class RecordingApplication extends MainApplication {
        /**
         * Stays null unless systemExit is called; the tests read it to tell a normal return from
         * an exit.
         */
        Integer exitStatus;

        @Override
        void systemExit(int status) {
            exitStatus = status;
        }
    }

    /**
     * Points System.out at a UTF-8 buffer for the duration of the call and puts the original back
     * in finally, so a start that throws does not leave later tests writing into the buffer.
     */
    private static String run(RecordingApplication application, String... args) {
        var original = System.out;
        var out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            application.configureAndStart(args);
        } finally {
            System.setOut(original);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void helpPrintsTheUsageAndReturnsNormally() {
        var application = new RecordingApplication();
        String usage = run(application, "--help");
        assertTrue(usage.contains("--cleanup") && usage.contains("--create-report"), usage);
        // Help ends the run without calling systemExit at all, not even with status 0.
        assertNull(application.exitStatus);
    }

    @Test
    void anUnknownOptionPrintsTheUsageAndExitsWithOne() {
        var application = new RecordingApplication();
        String usage = run(application, "--no-such-option");
        assertTrue(usage.contains("--help"), usage);
        assertEquals(1, application.exitStatus);
    }
}
