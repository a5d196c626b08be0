/*
 * Ranks a result from GOOD (1) to POOR (3), uses 4 for a cancelled recording, and looks constants
 * up by code.
 */
package de.fenbetia.desktopclient.core.recording.event.pwa;

import java.util.Arrays;
import java.util.Optional;

public enum ResultQuality {
    GOOD(1),
    MEDIUM(2),
    POOR(3),
    /** Recording was cancelled. */
    CANCELLED(4);

    private final int code;

    ResultQuality(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static Optional<ResultQuality> ofCode(final int code) {
        // Any code outside 1 to 4, including 0, yields an empty Optional.
        return Arrays.stream(values()).filter(q -> q.code == code).findFirst();
    }
}
