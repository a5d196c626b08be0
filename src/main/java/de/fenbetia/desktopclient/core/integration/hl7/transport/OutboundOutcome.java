/*
 * Result of one outbound send: whether the receiving side took the message, and a detail such as
 * where it was written.
 */
package de.fenbetia.desktopclient.core.integration.hl7.transport;

public record OutboundOutcome(boolean accepted, String detail) {

    /**
     * The message was written to its destination.
     */
    public static OutboundOutcome written(String detail) {
        return new OutboundOutcome(true, detail);
    }
}
