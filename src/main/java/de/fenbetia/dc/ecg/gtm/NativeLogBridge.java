/*
 * Turns the native library's log output into SLF4J calls: register builds an upcall stub for
 * nativeLogCallback, hands it to the library and switches its logging on. Each callback reads the
 * message as a C string, drops blank or unreadable ones, picks a logger from a leading bracketed
 * source tag or falls back to a fixed name, and maps the native level to an SLF4J level. All
 * members are static, and the private constructor keeps the class from being instantiated.
 */
package de.fenbetia.dc.ecg.gtm;

import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.dc.commons.tools.LoggerFactory;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Bridges native log callbacks to the Java SLF4J logging framework.
 * Contains the upcall callback and its registration.
 */
final class NativeLogBridge {

    private static final Logger LOGGER = LoggerFactory.getLogger(NativeLogBridge.class);

    /**
     *  log level constants as passed by the native library
     */
    static final int LOG_LEVEL_DEBUG   = 0;
    /**
     * Any level other than 0, 2 or 3, including 1, is logged at info.
     */
    static final int LOG_LEVEL_INFO    = 1;
    static final int LOG_LEVEL_WARNING = 2;
    static final int LOG_LEVEL_ERROR   = 3;  // Error
    /**
     * Logger name used when a message carries no usable bracketed source.
     */
    static final String UNKNOWN_SOURCE_LOGGER = "de.getemed.commlib.unknown";

    /**
     * FunctionDescriptor for the native log callback {@code void(int, char*)}.
     * Must match {@link #nativeLogCallback}'s signature.
     */
    private static final FunctionDescriptor LOG_CALLBACK_DESC =
            FunctionDescriptor.ofVoid(ValueLayout.JAVA_INT, CommLibWrapperIntegration.C_POINTER);

    private static final String LOGGER_PREFIX = "de.getemed.commlib.";
    /**
     * Matches every character that is not an ASCII letter, digit or dot; dots survive, so a dotted
     * source becomes a nested logger name.
     */
    private static final Pattern SANITIZE_PATTERN = Pattern.compile("[^a-zA-Z0-9.]");

    private NativeLogBridge() {}

    // -----------------------------------------------------------------------
    // Native callback
    // -----------------------------------------------------------------------

    /**
     * Native log callback target. Called from the native upcall stub.
     * <p>
     * A leading {@code "[source]"} prefix in the message selects the logger; otherwise
     * {@link #UNKNOWN_SOURCE_LOGGER} is used.
     */
    static void nativeLogCallback(int log_level, MemorySegment message) {
        Optional<String> raw = readNativeString(message);
        // Empty, blank or unreadable messages are dropped without logging anything.
        if (raw.isEmpty() || raw.get().isBlank()) return;

        ParsedLogMessage parsed = parseSourcePrefix(raw.get())
                .orElseGet(() -> new ParsedLogMessage(UNKNOWN_SOURCE_LOGGER, raw.get()));
        // The logger is looked up for each message, so each source tag gets its own named logger.
        Logger logger = LoggerFactory.getLogger(parsed.loggerName());
        String text = parsed.message();

        switch (log_level) {
            case LOG_LEVEL_DEBUG   -> logger.debug(text);
            case LOG_LEVEL_WARNING -> logger.warn(text);
            case LOG_LEVEL_ERROR   -> logger.error(text);
            default                -> logger.info(text);
        }
    }

    /**
     * Reads a native C string from the given {@link MemorySegment}. Returns an empty
     * {@link Optional} if the segment is null, null-pointer sentinel, or cannot be read
     * as a string.
     */
    static Optional<String> readNativeString(MemorySegment message) {
        if (message == null || message.equals(MemorySegment.NULL)) {
            return Optional.empty();
        }
        try {
            // Reads from offset 0 up to the terminating NUL byte.
            return Optional.of(message.getString(0));
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            LOGGER.warn("Failed to read native log message.", e);
            return Optional.empty();
        }
    }

    /**
     * Parsed log message from native callback.
     *
     * @param loggerName the extracted SLF4J logger name (e.g. {@code "de.getemed.commlib.usb"})
     * @param message    the message text without the source prefix
     */
    record ParsedLogMessage(String loggerName, String message) {}

    /**
     * Parses a leading {@code "[source]"} prefix of a native log message.
     * <p>
     * Characters of the source other than letters, digits and dot are replaced with underscore,
     * and {@link #LOGGER_PREFIX} is prepended if missing, producing a Java-package-style logger name.
     * When no prefix is present, an empty {@link Optional} is returned.
     */
    static Optional<ParsedLogMessage> parseSourcePrefix(String raw) {
        if (raw.startsWith("[")) {
            int closingBracket = raw.indexOf(']');
            // Requires at least one character between the brackets: "[]x" gives index 1 and is
            // rejected, and a missing ']' gives -1.
            if (closingBracket > 1) {
                String source = raw.substring(1, closingBracket).trim();
                // Worked example: "[usb-port] opened" gives source "usb-port", sanitized
                // "usb_port", logger LOGGER_PREFIX + "usb_port" and message "opened".
                String sanitized = SANITIZE_PATTERN.matcher(source).replaceAll("_");
                // A source that already starts with LOGGER_PREFIX is kept as it is, so the prefix
                // is never doubled.
                String loggerName = sanitized.startsWith(LOGGER_PREFIX) ? sanitized : LOGGER_PREFIX + sanitized;
                return Optional.of(new ParsedLogMessage(loggerName, raw.substring(closingBracket + 1).trim()));
            }
        }
        return Optional.empty();
    }

    // -----------------------------------------------------------------------
    // Registration
    // -----------------------------------------------------------------------

    /**
     * Registers the native log callback with the native library and activates comm lib logging.
     * <p>
     * Creates an upcall stub backed by {@link #nativeLogCallback} in {@code bridge}'s arena,
     * passes it to {@link NativeCommLibBridge#setLogCallback}, then
     * calls {@link NativeCommLibBridge#activateCommLibLog()}.
     *
     * @param bridge  native bridge whose arena owns the callback stub
     * @param support wrapper support for result checking
     */
    static void register(NativeCommLibBridge bridge, WrapperIntegrationSupport support) {
        try {
            // The method type must match LOG_CALLBACK_DESC, an int and a pointer returning void;
            // upcallStub rejects a mismatch with an exception.
            MethodHandle cb = MethodHandles.lookup()
                    .findStatic(NativeLogBridge.class, "nativeLogCallback",
                            MethodType.methodType(void.class, int.class, MemorySegment.class));
            // The stub lives in the bridge's arena, so the native library may call it only while
            // that arena is open.
            MemorySegment callbackStub = Linker.nativeLinker()
                    .upcallStub(cb, LOG_CALLBACK_DESC, bridge.getLibraryArena());
            // If registration fails, checkVoidResult throws and activation is skipped; the catch
            // below then only logs a warning.
            support.checkVoidResult(bridge.setLogCallback(callbackStub));
            LOGGER.info("Native log callback registered.");
            support.checkVoidResult(bridge.activateCommLibLog());
            LOGGER.info("CommLib logging activated.");
        } catch (NoSuchMethodException | IllegalAccessException e) {
            // Lookup failures are logged and the method returns without registering anything;
            // callers get no exception.
            LOGGER.error("Failed to create native log callback upcall stub.", e);
        } catch (CommunicationException e) {
            LOGGER.warn("Native log activation failed (callback may still be registered).", e);
        }
    }

}
