/*
 * Stand-in for the install4j runtime API's com.install4j.api.launcher.StartupNotification. In an
 * installed single-instance application the launcher reports a second start to the listener; this
 * application is not installed, so the listener is never called.
 */
package com.install4j.api.launcher;

public final class StartupNotification {

    private StartupNotification() {
    }

    public static void registerStartupListener(Listener startupListener) {
    }

    @FunctionalInterface
    public interface Listener {
        void startupPerformed(String parameters);
    }
}
