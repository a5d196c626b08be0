/*
 * Runs every injected GracefulShutdownTask once per JVM, sorted by shutdownOrder, each on its own
 * daemon thread limited by the task's shutdownTimeout. The first caller of
 * performGracefulShutdownOperations does the work. Any concurrent or later caller, such as the JVM
 * hook after a restart, waits on a latch for at most SECOND_CALLER_WAIT and then returns.
 * shutdownApplication adds System.exit on top. A failing, slow or mis-ordered task is logged and
 * never stops the tasks after it.
 */
package de.fenbetia.desktopclient.ui.application.effect.shutdown;

import jakarta.inject.Singleton;

import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The central place for common graceful (or not) shutdown tasks.
 */
@Singleton
public class ShutDownManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShutDownManager.class);

    public static final int EXIT_SUCCESS = 0;
    public static final int EXIT_FAILURE = 1;

    /**
     * How long a second concurrent caller waits for the first one to finish before logging an error and moving on.
     */
    private static final Duration SECOND_CALLER_WAIT = Duration.ofSeconds(35);

    /**
     * Every GracefulShutdownTask bean, as supplied by the injector through builder.list; stored
     * without copying.
     */
    private final List<GracefulShutdownTask> shutdownTasks;

    /**
     * Claims the single run. It is never reset, so the tasks run at most once per instance.
     */
    private final AtomicBoolean shutdownPerformed = new AtomicBoolean(false);
    /**
     * Counted down exactly once, in the finally block of the first run, which releases every
     * waiting caller.
     */
    private final CountDownLatch shutdownComplete = new CountDownLatch(1);

    public ShutDownManager(final List<GracefulShutdownTask> shutdownTasks) {
        this.shutdownTasks = shutdownTasks;
    }

    /**
     * Shuts the application down and exits the JVM with {@value #EXIT_SUCCESS}.
     */
    public void shutdownApplication() {
        this.shutdownApplication(EXIT_SUCCESS);
    }

    /**
     * Shuts the application down and exits the JVM with the given code.
     *
     * @param returnCode
     *         the exit code, see {@link #EXIT_SUCCESS} and {@link #EXIT_FAILURE}
     */
    public void shutdownApplication(final int returnCode) {
        LOGGER.info("Shutting down...");
        // After this returns, System.exit runs shutdown hooks. A hook calling back in finds the
        // flag set and the latch at zero, so it returns without rerunning tasks.
        this.performGracefulShutdownOperations();

        LOGGER.info("Setting return code {}, byebye!", returnCode);
        System.exit(returnCode);
    }

    /**
     * Runs all registered {@link GracefulShutdownTask}s in order. Idempotent and concurrency-safe.
     */
    public void performGracefulShutdownOperations() {
        if (!this.shutdownPerformed.compareAndSet(false, true)) {
            LOGGER.info("Graceful shutdown already in progress, waiting for it to finish.");
            try {
                // Bounded so a second caller can't hang forever if the in-flight shutdown is itself stuck.
                if (!this.shutdownComplete.await(SECOND_CALLER_WAIT.toMillis(), TimeUnit.MILLISECONDS)) {
                    LOGGER.error("Timed out after {} waiting for the in-flight shutdown; continuing anyway", SECOND_CALLER_WAIT);
                }
            } catch (final InterruptedException e) {
                // Restores the interrupt status so the caller's thread still sees it.
                Thread.currentThread().interrupt();
                LOGGER.warn("Interrupted while waiting for the in-flight shutdown");
            }
            return;
        }

        // This caller is about to do the actual shutdown. If it arrives already interrupted, clear the flag so the
        // tasks below are still run.
        if (Thread.interrupted()) {
            LOGGER.info("Caller arrived pre-interrupted, clearing flag to proceed with shutdown");
        }

        try {
            // Order tasks defensively: a task whose shutdownOrder() throws must not break the whole shutdown.
            List<GracefulShutdownTask> ordered;
            try {
                // The stream sort is stable for an ordered list, so tasks with equal order keep
                // injection order. Orders 100, 10, 100 run as 10, then the two 100s in their
                // original sequence.
                ordered = this.shutdownTasks.stream()
                                            .sorted(Comparator.comparingInt(GracefulShutdownTask::shutdownOrder))
                                            .toList();
            } catch (final RuntimeException e) {
                LOGGER.error("Could not sort shutdown tasks, running them in injection order", e);
                ordered = List.copyOf(this.shutdownTasks);
            }

            LOGGER.info("Running {} graceful shutdown tasks", ordered.size());
            // Counts tasks already started. With 5 tasks and an interrupt seen before the third,
            // task is 2 and the log reports 3 skipped.
            int task = 0;
            for (final GracefulShutdownTask shutdownTask : ordered) {
                // The interrupt is typically set by runWithTimeout when the wait on a task is
                // interrupted; the remaining tasks are then skipped.
                if (Thread.currentThread().isInterrupted()) {
                    LOGGER.error("Shutdown interrupted, skipping {} remaining tasks", ordered.size() - task);
                    break;
                }
                task++;
                try {
                    this.runWithTimeout(shutdownTask);
                } catch (final RuntimeException e) {
                    // Defensive catch-all: a single task must never abort the remaining shutdown.
                    LOGGER.error("Unexpected error while running a shutdown task", e);
                }
            }
            LOGGER.info("Graceful shutdown tasks finished");
        } finally {
            // Always release waiters.
            this.shutdownComplete.countDown();
        }
    }

    /**
     * A fresh single-thread executor per task means a hung task cannot block the next one. The
     * daemon thread named "shutdown-" plus the task name keeps an abandoned task from holding the
     * JVM open.
     */
    private void runWithTimeout(final GracefulShutdownTask task) {
        final String name = task.shutdownName();
        final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "shutdown-" + name);
            thread.setDaemon(true);
            return thread;
        });
        try {
            final Future<?> future = executor.submit(task::shutdown);
            try {
                future.get(task.shutdownTimeout().toMillis(), TimeUnit.MILLISECONDS);
                LOGGER.debug("Shutdown task {} completed", name);
            } catch (final TimeoutException e) {
                // Cancelling interrupts the worker thread, but a task that ignores interrupts
                // keeps running on its daemon thread.
                future.cancel(true);
                LOGGER.error("Shutdown task {} did not finish within {}, abandoning it", name, task.shutdownTimeout());
            } catch (final ExecutionException e) {
                // The task's own exception is logged with its cause and not rethrown, so the loop
                // moves on.
                LOGGER.error("Shutdown task {} failed", name, e.getCause());
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                LOGGER.warn("Interrupted while waiting for shutdown task {}", name);
            }
        } finally {
            // shutdownNow interrupts any still-running worker and does not wait for it to end.
            executor.shutdownNow();
        }
    }

}
