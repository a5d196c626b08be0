/*
 * Maps an HL7 settings block onto the two file-drop transports. The inbound one gets the import
 * and quarantine directories, the polling interval, the caller's failure consumer and the fallback
 * charset; the outbound one gets the export directory and writes UTF-8, the charset
 * Hl7ReportWriter declares in MSH-18.
 */
package de.fenbetia.desktopclient.core.integration.hl7.transport.file;

import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7FileDropSettings;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Settings;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Transport;
import de.fenbetia.desktopclient.core.integration.hl7.transport.Hl7TransportProvider;
import de.fenbetia.desktopclient.core.integration.hl7.transport.InboundTransport;
import de.fenbetia.desktopclient.core.integration.hl7.transport.OutboundTransport;
import de.fenbetia.desktopclient.core.integration.hl7.transport.TransportFailure;

import io.avaje.inject.Component;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Builds the file-drop transports out of a {@link Hl7Settings} block and
 * is registered with the bean scope as an {@link Hl7TransportProvider}.
 */
@Component
public class FileDropTransportProvider implements Hl7TransportProvider {

    @Override
    public Hl7Transport kind() {
        return Hl7Transport.FILE_DROP;
    }

    @Override
    public InboundTransport inbound(Hl7Settings settings, Consumer<TransportFailure> failureConsumer) {
        Hl7FileDropSettings fileDrop = settings.getFileDrop();
        // Charset.forName throws on an unknown or illegal name, so a bad fallback charset setting
        // fails while the transport is built, before any file is read.
        return new FileDropInboundTransport(
                Path.of(fileDrop.getImportDirectory()),
                Path.of(fileDrop.getQuarantineDirectory()),
                Charset.forName(settings.getFallbackCharset()),
                fileDrop.getImportDirectoryPollingInterval(),
                failureConsumer);
    }

    @Override
    public OutboundTransport outbound(Hl7Settings settings) {
        // UTF-8, as Hl7ReportWriter declares in MSH-18; the fallback charset is for inbound
        // messages that declare none.
        return new FileDropOutboundTransport(
                Path.of(settings.getFileDrop().getExportDirectory()), StandardCharsets.UTF_8);
    }
}
