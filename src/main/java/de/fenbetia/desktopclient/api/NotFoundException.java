/*
 * Checked exception whose message is a lookup-failure code.
 */
package de.fenbetia.desktopclient.api;

public class NotFoundException extends Exception {
    public NotFoundException(String code) {
        super(code);
    }
}
