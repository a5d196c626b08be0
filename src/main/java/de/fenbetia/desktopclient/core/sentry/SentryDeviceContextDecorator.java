/*
 * Adds device context to Sentry events and scrubs device serial numbers from them. decorate asks
 * findCommunicationException for the first CommunicationException in the event's throwable cause
 * chain and copies its non-empty context under CONTEXT_KEY. It then always runs
 * redactSerialNumbers over the message and the exception values. The class is a static utility
 * with no shared state, and the event passed in is changed in place and returned.
 */
package de.fenbetia.desktopclient.core.sentry;

import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.desktopclient.core.util.DeviceSerialRedactor;

import io.sentry.Hint;
import io.sentry.SentryEvent;
import io.sentry.protocol.Message;
import io.sentry.protocol.SentryException;

import java.util.List;
import java.util.Map;

/**
 * Enriches a Sentry event with device context extracted from any {@link CommunicationException}
 * in the exception cause chain, and redacts device serial numbers from messages and exception values.
 * <p>
 * Contract:
 * - Only CommunicationException instances in the cause chain contribute context.
 * - If a context map exists and is not empty, it is put into the Sentry contexts under "Device Info".
 * - Empty context maps are skipped (no context injected).
 * - Non-CommunicationException instances contribute nothing.
 * <p>
 * Serial number redaction:
 * - Applied to the Sentry event's message (raw and formatted) and to all exception values.
 */
public final class SentryDeviceContextDecorator {

    static final String CONTEXT_KEY = "Device Info";
    /**
     * Counts links checked, not causes followed: with 10, the top throwable and its first nine
     * causes are tested, so a CommunicationException in the eleventh position is not found.
     */
    static final int MAX_CAUSE_CHAIN_DEPTH = 10;

    private SentryDeviceContextDecorator() {
    }

    /**
     * Decorates the given Sentry event with device context and redacted serial numbers.
     *
     * @param event the Sentry event to decorate
     * @param hint  the hint (unused)
     * @return the decorated event
     */
    public static SentryEvent decorate(SentryEvent event, Hint hint) {
        Throwable throwable = event.getThrowable();
        // A null throwable, as for message-only events, yields null and skips the context step,
        // but the redaction below still runs.
        CommunicationException ce = findCommunicationException(throwable);
        if (ce != null) {
            Map<String, Object> context = ce.getContext();
            if (context != null && !context.isEmpty()) {
                event.getContexts().put(CONTEXT_KEY, context);
            }
        }
        // Redaction runs whether or not context was added, so every event passing through is
        // scrubbed.
        redactSerialNumbers(event);
        return event;
    }

    /**
     * Redacts device serial numbers from the event's message and all exception values.
     */
    private static void redactSerialNumbers(SentryEvent event) {
        // Redact message (both raw message and formatted)
        Message message = event.getMessage();
        if (message != null) {
            message.setMessage(DeviceSerialRedactor.redact(message.getMessage()));
            message.setFormatted(DeviceSerialRedactor.redact(message.getFormatted()));
        }

        // Redact all exception values
        List<SentryException> exceptions = event.getExceptions();
        if (exceptions != null) {
            for (SentryException ex : exceptions) {
                // Each entry's value is rewritten in place, and only the value is touched.
                ex.setValue(DeviceSerialRedactor.redact(ex.getValue()));
            }
        }
    }

    /**
     * Walks the cause chain looking for a {@link CommunicationException}, bounded to
     * {@link #MAX_CAUSE_CHAIN_DEPTH} to prevent infinite loops from cyclic cause chains.
     */
    static CommunicationException findCommunicationException(Throwable throwable) {
        int depth = 0;
        Throwable current = throwable;
        while (current != null && depth < MAX_CAUSE_CHAIN_DEPTH) {
            // Returns the outermost match, so when several CommunicationExceptions are nested only
            // the one nearest the top contributes context.
            if (current instanceof CommunicationException ce) {
                return ce;
            }
            current = current.getCause();
            depth++;
        }
        return null;
    }
}
