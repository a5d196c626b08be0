/*
 * Signals an HxH API response with a status of 400 or above. It carries the status, the response
 * body and the requested URL. Being an IOException, it travels the same paths as network errors,
 * and HxhErrorInfo grades it by status class.
 */
package de.fenbetia.desktopclient.core.hxhapi;

import java.io.IOException;

public class HxhApiException extends IOException {

    private final int statusCode;
    private final String responseBody;

    public HxhApiException(int statusCode, String responseBody, String url) {
        super("HxH API request failed with HTTP " + statusCode + ": " + url);
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public boolean isNotFound() {
        return statusCode == 404;
    }

    public boolean isClientError() {
        return statusCode >= 400 && statusCode < 500;
    }

    public boolean isServerError() {
        return statusCode >= 500 && statusCode < 600;
    }
}
