/*
 * Renders a report as the HTML its template produces. Template failures surface as
 * ReportRenderingException.
 */
package de.fenbetia.desktopclient.core.report.renderer;

import de.fenbetia.desktopclient.core.report.Report;
import de.fenbetia.desktopclient.core.report.ReportContext;
import de.fenbetia.desktopclient.core.report.ReportService;
import de.fenbetia.desktopclient.core.report.exception.ReportRenderingException;

import io.avaje.inject.Component;

/**
 * Registered as a ReportRenderer bean for the HTML format; PdfReportRenderer also takes this bean
 * as the source of the HTML it prints.
 */
@Component
public class HtmlReportRenderer implements ReportRenderer {

    @Override
    public ReportService.ReportFormat getFormat() {
        return ReportService.ReportFormat.HTML;
    }

    @Override
    public <T> byte[] render(Report<T> report, ReportContext<T> context) throws ReportRenderingException {
        // Only unchecked failures from the template are wrapped, so callers deal with the single
        // checked ReportRenderingException; the rendered bytes are returned unchanged.
        try {
            return report.render(context);
        } catch (RuntimeException e) {
            throw new ReportRenderingException(e);
        }
    }
}
