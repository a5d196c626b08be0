/*
 * Turns files dropped into an inbox directory into HL7 messages and settles each one by its
 * outcome. start must run first: it stores the handler, creates both directories, delivers the
 * files already present, then starts a polling watcher whose create and modify events feed the
 * same deliver path. deliver skips work-in-progress names and names already in flight, decodes the
 * bytes, and then deletes the file, leaves it in place with a failure report, or moves it to
 * quarantine. Failures reach the caller only through failureConsumer. writeAtomically is the
 * shared helper the outbound side uses to publish files.
 */
package de.fenbetia.desktopclient.core.integration.hl7.transport.file;

import de.fenbetia.commons.io.watcher.DirectoryWatcher;
import de.fenbetia.commons.io.watcher.PollingDirectoryWatcher;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Transport;
import de.fenbetia.desktopclient.core.integration.hl7.transport.Hl7CharsetResolver;
import de.fenbetia.desktopclient.core.integration.hl7.transport.InboundMessage;
import de.fenbetia.desktopclient.core.integration.hl7.transport.InboundMessageHandler;
import de.fenbetia.desktopclient.core.integration.hl7.transport.InboundOutcome;
import de.fenbetia.desktopclient.core.integration.hl7.transport.InboundTransport;
import de.fenbetia.desktopclient.core.integration.hl7.transport.TransportFailure;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives HL7 messages by watching a directory: each file in it is delivered
 * to the {@link InboundMessageHandler} and then either removed (accepted),
 * kept in the inbox (temporary failure) or moved to the quarantine folder
 * (rejected).
 *
 * <p>The {@code inFlight} set keeps a rescan from delivering the same file
 * twice while its handler blocks.
 */
public final class FileDropInboundTransport implements InboundTransport {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileDropInboundTransport.class);

    /**
     * The .tmp suffix matches the temporary name writeAtomically uses, so a file being written
     * that way in a watched folder is never picked up half done.
     */
    private static final Set<String> WORK_IN_PROGRESS_SUFFIXES = Set.of(".tmp", ".part");

    private final Path inbox;
    private final Path quarantineDirectory;
    private final Hl7CharsetResolver charsetResolver;
    private final long pollIntervalMillis;
    private final Consumer<TransportFailure> failureConsumer;
    /**
     * Keys are bare file names, which are unique within the one inbox. The set is concurrent
     * because watcher callbacks and the initial scan both call deliver.
     */
    private final Set<String> inFlight = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Null until start runs and again after stop, which is what makes stop safe to call twice.
     */
    private DirectoryWatcher watcher;
    private InboundMessageHandler handler;

    public FileDropInboundTransport(Path inbox, Path quarantineDirectory, Charset fallbackCharset, long pollIntervalMillis, Consumer<TransportFailure> failureConsumer) {
        this.inbox = inbox;
        this.quarantineDirectory = quarantineDirectory;
        this.charsetResolver = new Hl7CharsetResolver(fallbackCharset);
        this.pollIntervalMillis = pollIntervalMillis;
        this.failureConsumer = failureConsumer;
    }

    @Override
    public Hl7Transport kind() {
        return Hl7Transport.FILE_DROP;
    }

    @Override
    public void start(InboundMessageHandler messageHandler) throws IOException {
        this.handler = messageHandler;
        Files.createDirectories(inbox);
        Files.createDirectories(quarantineDirectory);

        // The initial scan runs before the watcher exists, so files present at startup are handled
        // once here. A file changed while the watcher starts may still trigger an event later.
        try (Stream<Path> existing = Files.list(inbox)) {
            // Process files already present in a stable, sorted order.
            existing.filter(Files::isRegularFile).sorted().forEach(this::deliver);
        }

        // A file that is rewritten raises a modify event and is delivered again. inFlight only
        // blocks overlap with a delivery still running.
        watcher = new PollingDirectoryWatcher()
                .pollingInterval(pollIntervalMillis)
                .setFileCreatedConsumer(this::deliver)
                .setFileModifiedConsumer(this::deliver)
                .startWatching(inbox);
        LOGGER.info("HL7 file drop transport listening on {}", inbox);
    }

    @Override
    public void stop() {
        if (watcher != null) {
            try {
                watcher.stopWatching();
            } catch (IOException e) {
                LOGGER.warn("Could not stop watching {}: {}", inbox, e.getMessage());
            }
            watcher = null;
        }
    }

    private void deliver(Path file) {
        String name = file.getFileName().toString();
        if (isWorkInProgress(file)) {
            LOGGER.debug("Skipping {} -- still being written", name);
            return;
        }
        // Set.add returns false when the name is already present, so a second event for a file
        // under processing is dropped, not queued.
        if (!inFlight.add(name)) {
            LOGGER.debug("Skipping {} -- already being processed", name);
            return;
        }
        try {
            byte[] bytes = Files.readAllBytes(file);
            InboundMessage message = charsetResolver.decode(bytes, name);

            // A message whose MSH-18 names a charset the resolver cannot use is rejected without
            // ever reaching the handler, so it ends up in quarantine.
            InboundOutcome outcome = message.unsupportedDeclaredCharset()
                    .<InboundOutcome>map(declared -> InboundOutcome.rejected(
                            "MSH-18 names charset '" + declared + "', which FLOW does not support; the message was not processed"))
                    .orElseGet(() -> handleSafely(message));

            if (outcome.isAccepted()) {
                Files.deleteIfExists(file);
                LOGGER.info("Processed HL7 message {} ({})", name, message.charset());
            } else if (outcome.isTemporaryFailure()) {
                // Transient: the message stays where it is in the inbox.
                LOGGER.error("Keeping HL7 message {} in the inbox: {}", name, outcome.detail());
                failureConsumer.accept(TransportFailure.reportedToSender(name, outcome.detail()));
            } else {
                quarantine(file, outcome.detail());
            }
        } catch (IOException e) {
            quarantine(file, "could not be read: " + e.getMessage());
        } finally {
            // Removal in finally also runs for kept and failed files, so later events can deliver
            // that name again.
            inFlight.remove(name);
        }
    }

    /**
     * Requires start to have set handler. A RuntimeException becomes a rejection, which sends the
     * file to quarantine instead of killing the watcher callback.
     */
    private InboundOutcome handleSafely(InboundMessage message) {
        try {
            return handler.handle(message);
        } catch (RuntimeException e) {
            LOGGER.error("Handler failed on {}", message.source(), e);
            return InboundOutcome.rejected("handler failed: " + e);
        }
    }

    /**
     * Incomplete files are recognised by suffix and left until a later poll.
     */
    private static boolean isWorkInProgress(Path file) {
        // Lowercasing with Locale.ROOT keeps the suffix test independent of the user's locale, so
        // MSG.TMP and msg.Part are both skipped.
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        return WORK_IN_PROGRESS_SUFFIXES.stream().anyMatch(name::endsWith);
    }

    private void quarantine(Path file, String detail) {
        String name = file.getFileName().toString();
        try {
            Path target = uniqueQuarantinePath(name);
            // With ATOMIC_MOVE, a quarantine folder on another filesystem throws
            // AtomicMoveNotSupportedException. The catch below handles it, and the file stays in
            // the inbox.
            Files.move(file, target, StandardCopyOption.ATOMIC_MOVE);
            LOGGER.error("Quarantined HL7 message {} -> {}: {}", name, target, detail);
            failureConsumer.accept(TransportFailure.quarantined(name, detail, target));
        } catch (IOException e) {
            LOGGER.error("Could not quarantine {}: {}", name, e.getMessage(), e);
            // The original detail is kept and the move error is appended, so the report still says
            // why the file was rejected.
            failureConsumer.accept(TransportFailure.reportedToSender(name, detail + " (quarantine failed: " + e + ")"));
        }
    }

    private Path uniqueQuarantinePath(String name) {
        Path candidate = quarantineDirectory.resolve(name);
        // Example: if msg.hl7 and msg.hl7.1 both exist, the loop tries msg.hl7.2 next and returns
        // it.
        for (int suffix = 1; Files.exists(candidate); suffix++) {
            candidate = quarantineDirectory.resolve(name + "." + suffix);
        }
        return candidate;
    }

    /**
     * Writes the payload in place such that nobody watching the directory can
     * ever see half of it. The temporary file sits next to the target so the
     * move never crosses filesystems.
     */
    static void writeAtomically(Path directory, String fileName, byte[] payload) {
        try {
            Files.createDirectories(directory);
            Path temporary = directory.resolve(fileName + ".tmp");
            Files.write(temporary, payload);
            Files.move(temporary, directory.resolve(fileName), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Wrapped as unchecked so callers such as the outbound send, which declare no
            // IOException, can let it propagate.
            throw new UncheckedIOException(e);
        }
    }
}
