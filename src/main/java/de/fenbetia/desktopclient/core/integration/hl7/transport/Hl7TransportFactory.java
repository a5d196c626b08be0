/*
 * Picks the transport provider matching the configured transport of the HL7 settings and lets it
 * build the transport. It keeps no transport itself: every call builds a new one, so the export
 * opens a new outbound transport for each send.
 */
package de.fenbetia.desktopclient.core.integration.hl7.transport;

import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Settings;

import io.avaje.inject.Component;

import java.util.List;
import java.util.function.Consumer;

@Component
public class Hl7TransportFactory {

    private final List<Hl7TransportProvider> providers;

    public Hl7TransportFactory(List<Hl7TransportProvider> providers) {
        this.providers = providers;
    }

    public InboundTransport inbound(Hl7Settings settings, Consumer<TransportFailure> failureConsumer) {
        return provider(settings).inbound(settings, failureConsumer);
    }

    public OutboundTransport outbound(Hl7Settings settings) {
        return provider(settings).outbound(settings);
    }

    private Hl7TransportProvider provider(Hl7Settings settings) {
        return providers.stream()
                .filter(p -> p.kind() == settings.getTransport())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No HL7 transport available for " + settings.getTransport()));
    }
}
