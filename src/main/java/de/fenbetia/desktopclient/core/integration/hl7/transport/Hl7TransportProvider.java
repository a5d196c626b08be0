/*
 * One kind of HL7 transport. Each provider bean builds the inbound and outbound transports of its
 * kind from the HL7 settings; Hl7TransportFactory picks the provider by the configured transport.
 */
package de.fenbetia.desktopclient.core.integration.hl7.transport;

import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Settings;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Transport;

import java.util.function.Consumer;

public interface Hl7TransportProvider {

    Hl7Transport kind();

    /**
     * A new, not yet started inbound transport; failures it cannot hand back as an outcome go to
     * failureConsumer.
     */
    InboundTransport inbound(Hl7Settings settings, Consumer<TransportFailure> failureConsumer);

    OutboundTransport outbound(Hl7Settings settings);
}
