/*
 * Contract for one report type. It turns a data list into a ReportContext, optionally starting
 * from a given context, renders that context to bytes and names the output file.
 */
package de.fenbetia.desktopclient.core.report;

import de.fenbetia.desktopclient.core.report.exception.ReportDataMappingException;

import java.util.List;

public interface Report<T> {
    ReportContext<T> getReportContext(List<T> data) throws ReportDataMappingException;

    ReportContext<T> getReportContext(List<T> data, ReportContext<T> initialContext) throws ReportDataMappingException;

    byte[] render(ReportContext<T> context);

    String getFilename(ReportContext<T> context);
}
