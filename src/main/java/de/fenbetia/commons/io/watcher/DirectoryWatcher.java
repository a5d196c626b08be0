/*
 * Watches a directory tree and hands created, deleted and modified files and directories to
 * consumers.
 */
package de.fenbetia.commons.io.watcher;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

public interface DirectoryWatcher {

    DirectoryWatcher setDirectoryCreatedConsumer(Consumer<Path> consumer);

    DirectoryWatcher setDirectoryDeletedConsumer(Consumer<Path> consumer);

    DirectoryWatcher setFileCreatedConsumer(Consumer<Path> consumer);

    DirectoryWatcher setFileDeletedConsumer(Consumer<Path> consumer);

    DirectoryWatcher setFileModifiedConsumer(Consumer<Path> consumer);

    DirectoryWatcher startWatching(Path root) throws IOException;

    void stopWatching() throws IOException;
}
