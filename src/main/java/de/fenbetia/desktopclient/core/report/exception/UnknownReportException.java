/*
 * Signals an unidentified report failure, with or without an underlying cause.
 */
package de.fenbetia.desktopclient.core.report.exception;

public class UnknownReportException extends ReportException {

    public UnknownReportException() {
        super();
    }

    public UnknownReportException(Throwable cause) {
        super(cause);
    }
}
