/*
 * Receives HL7 messages and hands each one to the handler; the handler's outcome decides what
 * happens to the message on the transport side.
 */
package de.fenbetia.desktopclient.core.integration.hl7.transport;

import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Transport;

import java.io.IOException;

public interface InboundTransport {

    Hl7Transport kind();

    void start(InboundMessageHandler messageHandler) throws IOException;

    /**
     * Safe to call more than once.
     */
    void stop();
}
