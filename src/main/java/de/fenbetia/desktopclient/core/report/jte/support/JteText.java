/*
 * Null-safe text for report values: a missing or empty value becomes the dash the other panel
 * values use as placeholder.
 */
package de.fenbetia.desktopclient.core.report.jte.support;

public final class JteText {
    private static final String PLACEHOLDER = "-";

    private JteText() {
    }

    public static String of(Object value) {
        String text = value == null ? null : value.toString();
        return text == null || text.isEmpty() ? PLACEHOLDER : text;
    }
}
