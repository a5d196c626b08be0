/*
 * Checked exception for a request the API cannot accept; the message is the error code and the
 * router answers it with 400.
 */
package de.fenbetia.desktopclient.api;

public class BadRequestException extends Exception {
    public BadRequestException(String code) {
        super(code);
    }
}
