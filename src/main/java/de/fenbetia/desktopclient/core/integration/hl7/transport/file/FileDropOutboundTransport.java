/*
 * Encodes each outgoing ER7 string in the configured charset and publishes it as its own file in
 * the outbox. The file is named after the sanitised MSH-10 control ID plus .hl7 and is written
 * through the inbound transport's atomic write helper.
 */
package de.fenbetia.desktopclient.core.integration.hl7.transport.file;

import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Transport;
import de.fenbetia.desktopclient.core.integration.hl7.transport.OutboundOutcome;
import de.fenbetia.desktopclient.core.integration.hl7.transport.OutboundTransport;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.regex.Pattern;

/**
 * Writes each HL7 message to its own {@code .hl7} file, named after the
 * message control ID (MSH-10). The file is encoded in the configured charset.
 */
public final class FileDropOutboundTransport implements OutboundTransport {

    public static final String MESSAGE_FILE_EXTENSION = ".hl7";

    private final Path outbox;
    private final Charset charset;

    public FileDropOutboundTransport(Path outbox, Charset charset) {
        this.outbox = outbox;
        this.charset = charset;
    }

    @Override
    public Hl7Transport kind() {
        return Hl7Transport.FILE_DROP;
    }

    @Override
    public OutboundOutcome send(String er7) {
        // Throws IllegalArgumentException before anything is written when the header has no usable
        // MSH-10. Write failures surface as UncheckedIOException.
        String fileName = exportFileName(er7);
        FileDropInboundTransport.writeAtomically(outbox, fileName, er7.getBytes(charset));
        return OutboundOutcome.written("written to " + outbox.resolve(fileName));
    }

    static String exportFileName(String er7) {
        return messageControlId(er7) + MESSAGE_FILE_EXTENSION;
    }

    static String messageControlId(String er7) {
        String header = er7.split("\r", 2)[0];
        if (!header.startsWith("MSH") || header.length() < 4) {
            throw new IllegalArgumentException("Not an HL7 message: no MSH segment to take MSH-10 from");
        }
        // The fourth header character is the field separator, so custom separators work. The
        // length check above makes charAt(3) safe.
        String separator = String.valueOf(header.charAt(3));
        String[] fields = header.split(Pattern.quote(separator));
        // the separator itself is MSH-1, so MSH-n sits at index n - 1
        String controlId = fields.length > 9 ? fields[9].trim() : "";
        if (controlId.isEmpty()) {
            throw new IllegalArgumentException("HL7 message carries no MSH-10 to name its file after");
        }
        // MSH-10 may contain almost anything; a file name may not.
        return controlId.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
