/*
 * Checked exception for a write that lost against a concurrent change; the message is the error
 * code and the router answers it with 409.
 */
package de.fenbetia.desktopclient.api;

public class ConflictException extends Exception {
    public ConflictException(String code, Throwable cause) {
        super(code, cause);
    }
}
