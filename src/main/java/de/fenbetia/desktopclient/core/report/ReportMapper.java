/*
 * Converts one source object into its report model for type T.
 */
package de.fenbetia.desktopclient.core.report;

public interface ReportMapper<T, R extends ReportModel<T>> {
    R toReport(T source);
}
