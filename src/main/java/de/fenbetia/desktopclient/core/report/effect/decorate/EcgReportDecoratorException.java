/*
 * Checked exception, with a message and optional cause, for failures while loading, filling or
 * converting an ECG report PDF.
 */
package de.fenbetia.desktopclient.core.report.effect.decorate;

/**
 * Exception thrown during ECG report decoration operations.
 */
public class EcgReportDecoratorException extends Exception {

    public EcgReportDecoratorException(String message) {
        super(message);
    }

    public EcgReportDecoratorException(String message, Throwable cause) {
        super(message, cause);
    }
}
