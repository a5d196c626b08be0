/*
 * Maps response status codes onto enum constants, with zero for success and -1 to -5 for failures,
 * and resolves a constant from its numeric code.
 */
package de.fenbetia.desktopclient.core.recording.event.pwa;

import java.util.Arrays;
import java.util.Optional;

/**
 * Error codes of the responses from the PWA algorithm.
 */
public enum ResponseError {
    /** No error. */
    NO_ERROR(0),
    /** An error in the algorithm. */
    ALGORITHM_ERROR(-1),
    /** No more information of the cause available. */
    GENERAL_ERROR(-2),
    /** The protocol version is not supported. */
    UNSUPPORTED_PROTOCOLVERSION(-3),
    /** The JSON command can not be parsed correctly. */
    INVALID_JSON(-4),
    /** The JSON command does not adhere the given protocol description. */
    BAD_REQUEST(-5);

    private final int code;

    ResponseError(final int code) {
        this.code = code;
    }

    /** Numeric code as delivered in the response. */
    public int getCode() {
        return code;
    }

    /** Resolve an error from its numeric code. */
    public static Optional<ResponseError> ofCode(final int code) {
        // Scans all constants in declaration order. For example, -4 yields INVALID_JSON, while a
        // positive or unlisted code such as 1 or -6 yields an empty Optional, which callers must
        // handle instead of a null.
        return Arrays.stream(values())
            .filter(e -> e.code == code)
            .findFirst();
    }
}
