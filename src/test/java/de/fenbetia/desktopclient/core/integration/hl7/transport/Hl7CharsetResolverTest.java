/*
 * Checks the order in which the charset resolver picks an encoding for inbound HL7 bytes. A
 * supported charset named in MSH-18 comes first, then a UTF-8 byte order mark, then the ISO-8859-1
 * fallback given to the constructor. An unknown MSH-18 name is reported back while the fallback
 * still decodes the message.
 */
package de.fenbetia.desktopclient.core.integration.hl7.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class Hl7CharsetResolverTest {

    /**
     * Writes a minimal ORM message with msh18 as its MSH-18 field, encodes it in written and puts
     * the prefix bytes in front; the umlaut in the PID name shows whether the decoding matched the
     * encoding.
     */
    private static InboundMessage decode(String msh18, Charset written, byte... prefix) {
        var text = "MSH|^~\\&|HIS|HOSP|FLOW|CARDIO|20260101||ORM^O01|1|P|2.5|||||DE|" + msh18 + "\rPID|1||P1||Müller\r";
        var body = text.getBytes(written);
        var bytes = new byte[prefix.length + body.length];
        System.arraycopy(prefix, 0, bytes, 0, prefix.length);
        System.arraycopy(body, 0, bytes, prefix.length, body.length);
        return new Hl7CharsetResolver(StandardCharsets.ISO_8859_1).decode(bytes, "m.hl7");
    }

    private static void assertDecoded(Charset expected, InboundMessage message) {
        assertEquals(expected, message.charset());
        assertEquals(Optional.empty(), message.unsupportedDeclaredCharset());
        assertEquals(true, message.raw().contains("||Müller\r"), message.raw());
    }

    @Test
    void msh18NamesTheCharsetElseAByteOrderMarkOrTheFallbackDecides() {
        assertDecoded(StandardCharsets.UTF_8, decode("UNICODE UTF-8", StandardCharsets.UTF_8));
        // In this repeated MSH-18 field, split by the tilde, the first entry, ISO-8859-15, is the
        // one that decodes.
        assertDecoded(Charset.forName("ISO-8859-15"), decode("8859/15~UNICODE UTF-8", Charset.forName("ISO-8859-15")));
        assertDecoded(Charset.forName("windows-1252"), decode("windows-1252", Charset.forName("windows-1252")));
        assertDecoded(StandardCharsets.ISO_8859_1, decode("", StandardCharsets.ISO_8859_1));
        // EF BB BF is the UTF-8 byte order mark; with MSH-18 empty, it makes the resolver pick
        // UTF-8 over the fallback.
        assertDecoded(StandardCharsets.UTF_8, decode("", StandardCharsets.UTF_8, (byte) 0xEF, (byte) 0xBB, (byte) 0xBF));

        var unknown = decode("KLINGON", StandardCharsets.ISO_8859_1);
        assertEquals(Optional.of("KLINGON"), unknown.unsupportedDeclaredCharset());
        assertEquals(StandardCharsets.ISO_8859_1, unknown.charset());
    }
}
