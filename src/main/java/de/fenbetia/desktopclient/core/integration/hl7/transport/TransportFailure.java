/*
 * An inbound message the transport could not settle normally, reported to whoever started the
 * transport. quarantinedTo is the place the message was moved to, null when it stayed where it
 * was.
 */
package de.fenbetia.desktopclient.core.integration.hl7.transport;

import java.nio.file.Path;

public record TransportFailure(String source, String detail, Path quarantinedTo) {

    /**
     * The message was kept in place; the sender side has to look at it.
     */
    public static TransportFailure reportedToSender(String source, String detail) {
        return new TransportFailure(source, detail, null);
    }

    public static TransportFailure quarantined(String source, String detail, Path target) {
        return new TransportFailure(source, detail, target);
    }
}
