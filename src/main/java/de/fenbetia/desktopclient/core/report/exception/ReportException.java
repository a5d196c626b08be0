/*
 * Checked base of every report failure, so callers can catch one type for mapping, format,
 * rendering and unknown-report errors alike.
 */
package de.fenbetia.desktopclient.core.report.exception;

public class ReportException extends Exception {

    public ReportException() {
        super();
    }

    public ReportException(Throwable cause) {
        super(cause);
    }
}
