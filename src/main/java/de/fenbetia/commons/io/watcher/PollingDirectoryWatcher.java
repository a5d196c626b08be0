/*
 * Watches a directory tree by periodic polling with commons-io and forwards create, delete and
 * change events for files and directories to the consumers held by the base class. startWatching
 * builds an observer for the root and attaches a listener that sends every callback through
 * deliver. It then starts a monitor whose thread does the polling. stopWatching uses the shared
 * monitor and monitorIsRunning fields, so it does nothing before a start or after a successful
 * stop.
 */
package de.fenbetia.commons.io.watcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link DirectoryWatcher} based on polling, using
 * {@link FileAlterationMonitor}.
 */
public class PollingDirectoryWatcher extends AbstractDirectoryWatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(PollingDirectoryWatcher.class);

    /**
     * Null until startWatching runs, which is why stopWatching checks it before use.
     */
    private FileAlterationMonitor monitor;

    /**
     * Set only after monitor.start() returns normally, so a failed start leaves it false and
     * stopWatching then skips stop().
     */
    private boolean monitorIsRunning;

    /**
     * Delivers an event to a caller-supplied consumer, isolating any exception it
     * throws. The exception is logged and swallowed here, so watching continues.
     *
     * @param consumer the consumer that handles the event
     * @param path     the affected path
     * @param event    a short event name, used only for logging
     */
    private void deliver(final Consumer<Path> consumer, final File path, final String event) {
        try {
            consumer.accept(path.toPath());
        } catch (final Exception e) {
            // The exception goes as the argument after the two placeholders, so SLF4J logs its
            // stack trace rather than formatting it into the message.
            LOGGER.error("Consumer for '{}' failed on {}. The event is lost, watching continues.", event, path, e);
        }
    }

    @Override
    public DirectoryWatcher startWatching(final Path root) throws IOException {
        final FileAlterationObserver observer = FileAlterationObserver.builder().setPath(root.toString()).get();
        // The monitor's polling thread calls these callbacks, so the consumers run on that thread,
        // and a slow consumer delays the next poll.
        observer.addListener(new FileAlterationListenerAdaptor() {

            @Override
            public void onDirectoryCreate(final File directory) {
                deliver(directoryCreatedConsumer, directory, "directoryCreated");
            }

            @Override
            public void onDirectoryDelete(final File directory) {
                deliver(directoryDeletedConsumer, directory, "directoryDeleted");
            }

            @Override
            public void onFileCreate(final File file) {
                deliver(fileCreatedConsumer, file, "fileCreated");
            }

            @Override
            public void onFileDelete(final File file) {
                deliver(fileDeletedConsumer, file, "fileDeleted");
            }

            @Override
            public void onFileChange(final File file) {
                // Directory changes have no override here, so the adaptor's default ignores them;
                // only file changes reach the modified consumer.
                deliver(fileModifiedConsumer, file, "fileModified");
            }
        });
        // The observer is only wired up here; no polling happens until start() is called below.
        monitor = new FileAlterationMonitor(pollIntervalMillis, observer);
        try {
            monitor.start();
            monitorIsRunning = true;
            return this;
        } catch (final Exception e) {
            // FileAlterationMonitor.start declares a plain Exception, so it is wrapped to fit this
            // method's IOException signature.
            throw new IOException(e);
        }
    }

    @Override
    public void stopWatching() throws IOException {
        try {
            if ((monitor != null) && monitorIsRunning) {
                monitor.stop();
                // Cleared only after stop() returns, so if stop throws, the flag stays true and a
                // later call tries again.
                monitorIsRunning = false;
            }
        } catch (final Exception e) {
            throw new IOException(e);
        }
    }

}
