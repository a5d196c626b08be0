/*
 * Registered as a graceful shutdown task. When Sentry is enabled it blocks for up to
 * FLUSH_TIMEOUT_MILLIS while queued events are sent, and otherwise it only logs at debug level.
 */
package de.fenbetia.desktopclient.core.sentry;

import de.fenbetia.desktopclient.ui.application.effect.shutdown.GracefulShutdownTask;

import io.avaje.inject.Component;
import io.sentry.Sentry;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flushes pending Sentry events before the application exits.
 */
@Component
public class SentryFlushShutdownTask implements GracefulShutdownTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(SentryFlushShutdownTask.class);

    public static final int SHUTDOWN_ORDER = 900;
    public static final Duration SHUTDOWN_TIMEOUT = Duration.ofSeconds(3);
    /**
     * Two seconds, kept below the three-second SHUTDOWN_TIMEOUT reported by shutdownTimeout, so
     * the flush bound ends before that limit.
     */
    static final long FLUSH_TIMEOUT_MILLIS = 2_000L;

    @Override
    public void shutdown() {
        if (!Sentry.isEnabled()) {
            LOGGER.debug("Sentry is disabled, nothing to flush");
            return;
        }
        LOGGER.info("Flushing pending Sentry events");
        Sentry.flush(FLUSH_TIMEOUT_MILLIS);
    }

    @Override
    public int shutdownOrder() {
        return SHUTDOWN_ORDER;
    }

    @Override
    public Duration shutdownTimeout() {
        return SHUTDOWN_TIMEOUT;
    }
}
