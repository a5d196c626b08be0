/*
 * Signals that turning source documents into report models failed, wrapping the cause.
 */
package de.fenbetia.desktopclient.core.report.exception;

public class ReportDataMappingException extends ReportException {
    public ReportDataMappingException(Throwable cause) {
        super(cause);
    }
}
