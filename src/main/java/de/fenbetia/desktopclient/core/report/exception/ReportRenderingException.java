/*
 * Signals a failure while rendering a report, carrying the underlying cause.
 */
package de.fenbetia.desktopclient.core.report.exception;

public class ReportRenderingException extends ReportException {
    public ReportRenderingException(Throwable cause) {
        super(cause);
    }
}
