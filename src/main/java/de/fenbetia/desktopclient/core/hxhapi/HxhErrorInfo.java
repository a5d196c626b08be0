/*
 * Turns an exception from an HxH call into a short localized message for the user plus a technical
 * string for details. classify switches on the exception's type. API errors are graded by status
 * and show status and body as details. Known network failures get fixed messages with the
 * exception's message as details, and anything else is reported as the server being unavailable.
 */
package de.fenbetia.desktopclient.core.hxhapi;

import de.fenbetia.desktopclient.core.util.I18n;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;

/**
 * Structured error information for HxH API errors.
 * Provides a short user-facing message and technical details.
 *
 * @param error            Short, user-facing error message
 * @param technicalDetails Technical details (HTTP status, response body, etc.)
 */
public record HxhErrorInfo(String error, String technicalDetails) {

    /**
     * Classifies an exception into structured error information with user-friendly messages.
     *
     * @param e The exception to classify
     * @return HxhErrorInfo with error message and technical details
     */
    public static HxhErrorInfo classify(Exception e) {
        // Cases are tested in order, so a subclass such as HttpConnectTimeoutException falls under
        // the timeout case; a null exception makes the switch throw a NullPointerException.
        return switch (e) {
            case HxhApiException apiEx -> new HxhErrorInfo(
                    classifyStatus(apiEx),
                    "HTTP " + apiEx.getStatusCode() + ": " + apiEx.getResponseBody());
            case UnknownHostException ex ->
                    new HxhErrorInfo(I18n.$("No internet connection"), e.getMessage());
            case ConnectException ex ->
                    new HxhErrorInfo(I18n.$("No internet connection"), e.getMessage());
            case HttpTimeoutException ex ->
                    new HxhErrorInfo(I18n.$("Connection timed out"), e.getMessage());
            case InterruptedException ex ->
                    new HxhErrorInfo(I18n.$("Connection interrupted"), e.getMessage());
            default ->
                    new HxhErrorInfo(I18n.$("Server unavailable"), e.getMessage());
        };
    }

    private static String classifyStatus(HxhApiException e) {
        // Any client error maps to the credentials message, not only authentication failures; a
        // status that is neither a client nor a server error falls through to the generic message.
        if (e.isClientError()) {
            return I18n.$("Invalid credentials");
        }
        if (e.isServerError()) {
            return I18n.$("HeartX Service error");
        }
        return I18n.$("Connection failed");
    }
}
