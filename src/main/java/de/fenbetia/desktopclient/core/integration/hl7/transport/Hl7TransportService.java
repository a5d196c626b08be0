/*
 * Owns the one running HL7 inbound transport. Each initialisation stops the running transport
 * and, when HL7 is active, builds a new one for the given settings and starts it with the given
 * handler. Shutdown stops it.
 */
package de.fenbetia.desktopclient.core.integration.hl7.transport;

import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Settings;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.GracefulShutdownTask;

import io.avaje.inject.Component;

import java.io.IOException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class Hl7TransportService implements GracefulShutdownTask {

    /**
     * Same place among the shutdown tasks as the GDT service.
     */
    public static final int SHUTDOWN_ORDER = 400;
    private static final Logger LOGGER = LoggerFactory.getLogger(Hl7TransportService.class);

    private final Hl7TransportFactory hl7TransportFactory;
    /**
     * Null while no transport runs.
     */
    private InboundTransport inboundTransport;

    public Hl7TransportService(Hl7TransportFactory hl7TransportFactory) {
        this.hl7TransportFactory = hl7TransportFactory;
    }

    /**
     * @param hl7Active whether HL7 is active; when not, only the running transport is stopped
     * @throws IOException if the new transport cannot start; no transport runs then
     */
    public synchronized void initServiceWithSettings(boolean hl7Active, Hl7Settings settings,
                                                     InboundMessageHandler handler,
                                                     Consumer<TransportFailure> onFailure) throws IOException {
        stopInbound();
        if (!hl7Active) {
            LOGGER.info("HL7 disabled.");
            return;
        }
        InboundTransport transport = hl7TransportFactory.inbound(settings, onFailure);
        try {
            transport.start(handler);
        } catch (IOException | RuntimeException e) {
            transport.stop();
            throw e;
        }
        inboundTransport = transport;
        LOGGER.info("HL7 {} inbound transport started.", transport.kind());
    }

    private void stopInbound() {
        if (inboundTransport != null) {
            inboundTransport.stop();
            inboundTransport = null;
        }
    }

    @Override
    public synchronized void shutdown() {
        stopInbound();
    }

    @Override
    public int shutdownOrder() {
        return SHUTDOWN_ORDER;
    }
}
