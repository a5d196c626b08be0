/*
 * Renders the report as PDF/A-2b: the Chromium PDF passed through PdfAConverter, with the
 * application version from the report context as creator version.
 */
package de.fenbetia.desktopclient.core.report.renderer;

import de.fenbetia.desktopclient.core.report.PdfAConverter;
import de.fenbetia.desktopclient.core.report.Report;
import de.fenbetia.desktopclient.core.report.ReportContext;
import de.fenbetia.desktopclient.core.report.ReportService;
import de.fenbetia.desktopclient.core.report.exception.ReportRenderingException;

import io.avaje.inject.Component;

/**
 * Every PDF/A output first goes through the Chromium print of PdfReportRenderer, so it needs the
 * same Chromium setup as plain PDF.
 */
@Component
public class PdfAReportRenderer implements ReportRenderer {
    private final PdfReportRenderer pdfRenderer;
    private final PdfAConverter pdfAConverter;

    public PdfAReportRenderer(PdfReportRenderer pdfRenderer, PdfAConverter pdfAConverter) {
        this.pdfRenderer = pdfRenderer;
        this.pdfAConverter = pdfAConverter;
    }

    @Override
    public ReportService.ReportFormat getFormat() {
        return ReportService.ReportFormat.PDF_A;
    }

    @Override
    public <T> byte[] render(Report<T> report, ReportContext<T> context) throws ReportRenderingException {
        // Without application properties in the context, the version handed to the converter is
        // null.
        String version = context.getApplicationProperties() == null ? null
                : context.getApplicationProperties().getProperty("app.version");
        // The plain PDF is rendered first and then converted; if the PDF step throws
        // ReportRenderingException, the converter is never called.
        return pdfAConverter.convertToPDFA(pdfRenderer.render(report, context), version);
    }
}
