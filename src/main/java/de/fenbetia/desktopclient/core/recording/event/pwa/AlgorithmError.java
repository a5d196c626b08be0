/*
 * Maps the numeric error codes 0 to 4 of the PWA algorithm onto enum constants and back.
 */
package de.fenbetia.desktopclient.core.recording.event.pwa;

import java.util.Arrays;
import java.util.Optional;

/**
 * Error codes reported back from the PWA algorithm.
 */
public enum AlgorithmError {
    /** No error. */
    NO_ERROR(0),
    /** Bad or unusable signal quality. */
    BAD_SIGNAL_QUALITY(1),
    /** Error related to the stroke volume. */
    STROKE_VOLUME(2),
    /** Invalid input signal. */
    INPUT_SIGNAL(3),
    /** Invalid input parameters. */
    INPUT_PARAMETERS(4);

    private final int code;

    AlgorithmError(final int code) {
        this.code = code;
    }

    /** Numeric code as delivered by the algorithm. */
    public int getCode() {
        return code;
    }

    /** Resolve an error from its numeric code. */
    public static Optional<AlgorithmError> ofCode(final int code) {
        // Scans all constants in turn, and since codes are unique at most one matches. For
        // example, 2 gives STROKE_VOLUME, while 7 or -1 give an empty Optional rather than an
        // exception.
        return Arrays.stream(values())
            .filter(e -> e.code == code)
            .findFirst();
    }
}
