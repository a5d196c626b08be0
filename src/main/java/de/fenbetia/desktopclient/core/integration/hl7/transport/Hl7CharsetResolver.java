/*
 * Decodes the bytes of one inbound HL7 message. The MSH segment is read byte for byte (it is
 * ASCII in every supported charset) to find MSH-18; its first repetition is mapped from the HL7
 * charset name (table 0211, e.g. "8859/1", "UNICODE UTF-8") or, failing that, taken as a Java
 * charset name. Without MSH-18 the configured fallback charset is used; an MSH-18 that names no
 * usable charset is reported through InboundMessage.unsupportedDeclaredCharset, and the text is
 * then decoded with the fallback.
 */
package de.fenbetia.desktopclient.core.integration.hl7.transport;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

public class Hl7CharsetResolver {

    private static final Map<String, String> HL7_CHARSETS = Map.ofEntries(
            Map.entry("ASCII", "US-ASCII"),
            Map.entry("ISO IR6", "US-ASCII"),
            Map.entry("ISO IR100", "ISO-8859-1"),
            Map.entry("8859/1", "ISO-8859-1"),
            Map.entry("8859/2", "ISO-8859-2"),
            Map.entry("8859/3", "ISO-8859-3"),
            Map.entry("8859/4", "ISO-8859-4"),
            Map.entry("8859/5", "ISO-8859-5"),
            Map.entry("8859/6", "ISO-8859-6"),
            Map.entry("8859/7", "ISO-8859-7"),
            Map.entry("8859/8", "ISO-8859-8"),
            Map.entry("8859/9", "ISO-8859-9"),
            Map.entry("8859/15", "ISO-8859-15"),
            Map.entry("UNICODE UTF-8", "UTF-8"),
            Map.entry("GB 18030-2000", "GB18030"),
            Map.entry("KS X 1001", "EUC-KR"),
            Map.entry("BIG-5", "Big5"));

    private static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
    private static final Pattern SEGMENT_SEPARATOR = Pattern.compile("[\r\n]+");

    private final Charset fallback;

    public Hl7CharsetResolver(Charset fallback) {
        this.fallback = fallback;
    }

    public InboundMessage decode(byte[] bytes, String sourceName) {
        boolean bom = bytes.length >= 3 && Arrays.equals(bytes, 0, 3, UTF8_BOM, 0, 3);
        byte[] content = bom ? Arrays.copyOfRange(bytes, 3, bytes.length) : bytes;
        Optional<String> declared = declaredCharset(content);
        Charset declaredJava = declared.map(Hl7CharsetResolver::toJava).orElse(null);
        // A byte order mark is the only hint besides MSH-18 and wins over the fallback.
        Charset charset = declaredJava != null ? declaredJava : bom ? StandardCharsets.UTF_8 : fallback;
        Optional<String> unsupported = declared.filter(name -> declaredJava == null);
        return new InboundMessage(sourceName, new String(content, charset), charset, unsupported);
    }

    /**
     * First repetition of MSH-18, trimmed; empty when there is no MSH segment or MSH-18 is blank.
     */
    private static Optional<String> declaredCharset(byte[] content) {
        // ISO-8859-1 maps every byte to one char, so positions in the header stay byte positions.
        String text = new String(content, StandardCharsets.ISO_8859_1);
        return SEGMENT_SEPARATOR.splitAsStream(text)
                .filter(segment -> segment.startsWith("MSH") && segment.length() > 4)
                .findFirst()
                .map(header -> {
                    String[] fields = header.split(Pattern.quote(String.valueOf(header.charAt(3))), -1);
                    // The separator itself is MSH-1, so MSH-n sits at index n - 1; MSH-2 holds
                    // the encoding characters, the second of which separates repetitions.
                    if (fields.length < 18) {
                        return "";
                    }
                    String value = fields[17];
                    if (fields[1].length() > 1) {
                        value = value.split(Pattern.quote(String.valueOf(fields[1].charAt(1))), -1)[0];
                    }
                    return value.trim();
                })
                .filter(value -> !value.isEmpty());
    }

    /**
     * The Java charset for an HL7 or Java charset name, or null when there is none.
     */
    private static Charset toJava(String name) {
        String javaName = HL7_CHARSETS.getOrDefault(name.toUpperCase(Locale.ROOT), name);
        try {
            return Charset.isSupported(javaName) ? Charset.forName(javaName) : null;
        } catch (IllegalCharsetNameException e) {
            return null;
        }
    }
}
