/*
 * Delivers one HL7 message per send. Opened for each send and closed right after it, so a
 * transport that holds nothing needs no close of its own.
 */
package de.fenbetia.desktopclient.core.integration.hl7.transport;

import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Transport;

import java.io.IOException;

public interface OutboundTransport extends AutoCloseable {

    Hl7Transport kind();

    OutboundOutcome send(String er7);

    @Override
    default void close() throws IOException {
    }
}
