/*
 * One received HL7 message, decoded to text.
 *
 * source: where it came from (the file name for file drop); raw: the decoded ER7 text; charset:
 * the charset it was decoded with; unsupportedDeclaredCharset: the MSH-18 value when it names a
 * charset that could not be used, in which case the fallback charset was used for decoding.
 */
package de.fenbetia.desktopclient.core.integration.hl7.transport;

import java.nio.charset.Charset;
import java.util.Optional;

public record InboundMessage(String source, String raw, Charset charset, Optional<String> unsupportedDeclaredCharset) {
}
