/*
 * Byte array helpers for logs and recordings.
 */
package de.fenbetia.dc.commons.tools;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class HexTools {

    private HexTools() {
    }

    /**
     * @return the bytes as unsigned values, empty for null
     */
    public static int[] toIntArray(byte[] bytes) {
        int[] values = new int[bytes == null ? 0 : bytes.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = bytes[i] & 0xFF;
        }
        return values;
    }

    /**
     * @return the values as two-digit hex separated by spaces, e.g. "05 A0"
     */
    public static String intArrayAsHex(int[] values) {
        return Arrays.stream(values).mapToObj(v -> String.format("%02X", v)).collect(Collectors.joining(" "));
    }
}
