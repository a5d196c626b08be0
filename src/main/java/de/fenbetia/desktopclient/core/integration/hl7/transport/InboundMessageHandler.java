/*
 * Receives each inbound HL7 message from a transport and answers with the outcome that tells the
 * transport how to settle the message.
 */
package de.fenbetia.desktopclient.core.integration.hl7.transport;

@FunctionalInterface
public interface InboundMessageHandler {

    InboundOutcome handle(InboundMessage message);
}
