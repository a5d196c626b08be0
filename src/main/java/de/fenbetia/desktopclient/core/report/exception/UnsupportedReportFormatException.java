/*
 * Signals a report format that is not supported, optionally wrapping the underlying cause.
 */
package de.fenbetia.desktopclient.core.report.exception;

public class UnsupportedReportFormatException extends ReportException {

    public UnsupportedReportFormatException() {
        super();
    }

    public UnsupportedReportFormatException(Throwable cause) {
        super(cause);
    }
}
