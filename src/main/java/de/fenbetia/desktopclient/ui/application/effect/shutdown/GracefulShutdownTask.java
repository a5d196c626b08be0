/*
 * A piece of work ShutDownManager runs once when the application shuts down. Tasks run one after
 * another in ascending shutdownOrder, each on its own thread named after shutdownName and abandoned
 * when it exceeds shutdownTimeout. shutdown must not throw checked exceptions.
 */
package de.fenbetia.desktopclient.ui.application.effect.shutdown;

import java.time.Duration;

public interface GracefulShutdownTask {

    /**
     * Used by tasks that do not name their own timeout; the sum of all task timeouts stays below
     * the time ShutDownManager lets a second caller wait.
     */
    Duration DEFAULT_SHUTDOWN_TIMEOUT = Duration.ofSeconds(5);

    void shutdown();

    int shutdownOrder();

    default Duration shutdownTimeout() {
        return DEFAULT_SHUTDOWN_TIMEOUT;
    }

    default String shutdownName() {
        return getClass().getSimpleName();
    }
}
