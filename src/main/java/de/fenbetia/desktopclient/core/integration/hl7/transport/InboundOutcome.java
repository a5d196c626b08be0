/*
 * What the handler made of an inbound message: accepted (the transport may discard it), rejected
 * (it will never be accepted, e.g. quarantine it) or error (a temporary failure; keep it for a
 * later attempt). detail says why; it is null for accepted.
 */
package de.fenbetia.desktopclient.core.integration.hl7.transport;

public record InboundOutcome(Status status, String detail) {

    public enum Status {
        ACCEPTED, REJECTED, ERROR
    }

    public static InboundOutcome accepted() {
        return new InboundOutcome(Status.ACCEPTED, null);
    }

    public static InboundOutcome rejected(String detail) {
        return new InboundOutcome(Status.REJECTED, detail);
    }

    public static InboundOutcome error(String detail) {
        return new InboundOutcome(Status.ERROR, detail);
    }

    public boolean isAccepted() {
        return status == Status.ACCEPTED;
    }

    public boolean isTemporaryFailure() {
        return status == Status.ERROR;
    }
}
