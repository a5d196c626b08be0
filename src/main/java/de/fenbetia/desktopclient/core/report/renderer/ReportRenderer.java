/*
 * Turns a report and its prepared context into the bytes of one output format. ReportService
 * picks the first injected renderer whose format matches the requested one.
 */
package de.fenbetia.desktopclient.core.report.renderer;

import de.fenbetia.desktopclient.core.report.Report;
import de.fenbetia.desktopclient.core.report.ReportContext;
import de.fenbetia.desktopclient.core.report.ReportService;
import de.fenbetia.desktopclient.core.report.exception.ReportRenderingException;

public interface ReportRenderer {
    ReportService.ReportFormat getFormat();

    <T> byte[] render(Report<T> report, ReportContext<T> context) throws ReportRenderingException;
}
