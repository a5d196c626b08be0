/*
 * Holds the consumers and the poll interval of a DirectoryWatcher. Consumers that are not set
 * ignore their events.
 */
package de.fenbetia.commons.io.watcher;

import java.nio.file.Path;
import java.util.function.Consumer;

public abstract class AbstractDirectoryWatcher implements DirectoryWatcher {

    private static final Consumer<Path> IGNORE = path -> { };

    protected Consumer<Path> directoryCreatedConsumer = IGNORE;
    protected Consumer<Path> directoryDeletedConsumer = IGNORE;
    protected Consumer<Path> fileCreatedConsumer = IGNORE;
    protected Consumer<Path> fileDeletedConsumer = IGNORE;
    protected Consumer<Path> fileModifiedConsumer = IGNORE;

    /**
     * The poll interval in milliseconds, as every caller passes it; commons-io's default of ten
     * seconds applies until it is set.
     */
    protected long pollIntervalMillis = 10_000L;

    public AbstractDirectoryWatcher pollingInterval(long intervalMillis) {
        this.pollIntervalMillis = intervalMillis;
        return this;
    }

    @Override
    public DirectoryWatcher setDirectoryCreatedConsumer(Consumer<Path> consumer) {
        this.directoryCreatedConsumer = consumer;
        return this;
    }

    @Override
    public DirectoryWatcher setDirectoryDeletedConsumer(Consumer<Path> consumer) {
        this.directoryDeletedConsumer = consumer;
        return this;
    }

    @Override
    public DirectoryWatcher setFileCreatedConsumer(Consumer<Path> consumer) {
        this.fileCreatedConsumer = consumer;
        return this;
    }

    @Override
    public DirectoryWatcher setFileDeletedConsumer(Consumer<Path> consumer) {
        this.fileDeletedConsumer = consumer;
        return this;
    }

    @Override
    public DirectoryWatcher setFileModifiedConsumer(Consumer<Path> consumer) {
        this.fileModifiedConsumer = consumer;
        return this;
    }
}
