/*
 * Lists the two ways a document can travel in a message, each tied to an HL7 value-type code.
 * requiresSharedFilesystem is what Hl7TransportPolicy consults to forbid REFERENCE over a network
 * transport.
 */
package de.fenbetia.desktopclient.core.integration.hl7.settings;

/**
 * How a document is carried in an HL7 message. Only {@link #REFERENCE} requires a filesystem
 * shared with the receiver.
 */
public enum Hl7DocumentMode {

    /** Document embedded inline as base64. */
    EMBEDDED_BASE64("ED"),


    /** Document referenced by a path on a filesystem shared with the receiver. */
    REFERENCE("RP");


    /**
     * Value-type code for this mode: "ED" for embedded, "RP" for reference.
     */
    private final String hl7ValueType;

    Hl7DocumentMode(String hl7ValueType) {
        this.hl7ValueType = hl7ValueType;
    }

    /** The HL7 value-type code of this mode. */
    public String hl7ValueType() {
        return hl7ValueType;
    }

    /** Whether this mode requires a filesystem shared with the receiver. */
    public boolean requiresSharedFilesystem() {
        return this == REFERENCE;
    }

}
