/*
 * States the one rule pairing transport and document mode in two forms. requireCompatible throws
 * for callers that must reject a bad pair, while isCompatible returns a flag that
 * Hl7ConfigurationValidator turns into a validation problem.
 */
package de.fenbetia.desktopclient.core.integration.hl7.settings;

/**
 * The rules that couple {@link Hl7Transport} and {@link Hl7DocumentMode}.
 */
public final class Hl7TransportPolicy {

    private Hl7TransportPolicy() {
    }

    /**
     * Fails fast on the forbidden combination: a reference document needs a filesystem shared
     * with the receiver, and network transports have none.
     */
    public static void requireCompatible(Hl7Transport kind, Hl7DocumentMode documentMode) {
        if (documentMode.requiresSharedFilesystem() && kind.isNetwork()) {
            throw new IllegalArgumentException("Document mode " + documentMode.hl7ValueType()
                    + " requires a filesystem shared with the receiver and cannot be combined with " + kind
                    + " transport (D21)");
        }
    }

    /**
     * Whether the pair is allowed; the same rule that {@link #requireCompatible} enforces.
     */
    public static boolean isCompatible(Hl7Transport kind, Hl7DocumentMode documentMode) {
        // This is the negation of the throwing condition in requireCompatible, so the two methods
        // always agree. For example, REFERENCE with FILE_DROP gives !true || !false, which is
        // true.
        return !documentMode.requiresSharedFilesystem() || !kind.isNetwork();
    }

}
