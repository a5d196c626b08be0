/*
 * Stand-in for the install4j runtime API's com.install4j.api.launcher.ApplicationLauncher. Launching
 * an installer application needs an installed application; this one is not installed, so
 * launchApplication throws IOException, as install4j does outside an installation.
 */
package com.install4j.api.launcher;

import java.io.IOException;

public final class ApplicationLauncher {

    private ApplicationLauncher() {
    }

    public static void launchApplication(String applicationId, String[] arguments, boolean blocking, Callback callback)
            throws IOException {
        throw new IOException("Cannot launch application " + applicationId + ": the application is not installed");
    }

    public interface Callback {
        void exited(int exitValue);

        void prepareShutdown();

        ProgressListener createProgressListener();
    }

    public interface ProgressListener {
        void actionStarted(String id);

        void percentCompleted(int value);

        void indeterminateProgress(boolean indeterminateProgress);
    }

    public static class ProgressListenerAdapter implements ProgressListener {
        @Override
        public void actionStarted(String id) {
        }

        @Override
        public void percentCompleted(int value) {
        }

        @Override
        public void indeterminateProgress(boolean indeterminateProgress) {
        }
    }
}
