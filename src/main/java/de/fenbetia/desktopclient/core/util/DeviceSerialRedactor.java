/*
 * Masks device serial values in free text while keeping the key, so the redacted field stays
 * visible in place.
 */
package de.fenbetia.desktopclient.core.util;

import java.util.regex.Pattern;

/**
 * Shared utility for redacting device serial numbers from strings.
 *
 * <p>The redaction targets the concrete {@code serial=<value>} form, not the
 * {@code serial=} key alone. A value ends at a comma, a closing brace or
 * whitespace, so the redaction does not depend on the order of the
 * surrounding fields.
 */
public final class DeviceSerialRedactor
{
    static final String REPLACEMENT = "serial=[REDACTED]";

    /**
     * A value is one or more characters up to a comma, a closing brace or whitespace. For example,
     * '{serial=AB12, id=3}' becomes '{serial=[REDACTED], id=3}'. A bare 'serial=' with nothing
     * after it is not matched.
     */
    private static final Pattern PATTERN = Pattern.compile("serial=[^,}\\s]+");

    private DeviceSerialRedactor()
    {
    }

    /**
     * Replaces every {@code serial=<value>} occurrence with
     * {@code serial=[REDACTED]}. Non-matching text is preserved.
     *
     * @param input the text to scan; {@code null} is returned unchanged
     * @return the input with device serials redacted, or the input as-is if
     * it does not contain any data that needs redacting
     */
    public static String redact(String input)
    {
        if (input == null || !input.contains("serial="))
        {
            return input;
        }
        return PATTERN.matcher(input).replaceAll(REPLACEMENT);
    }

}
