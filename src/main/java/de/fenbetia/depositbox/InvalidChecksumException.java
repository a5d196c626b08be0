/*
 * The checksum in a deposit file does not match its content.
 */
package de.fenbetia.depositbox;

public class InvalidChecksumException extends Exception {

    public InvalidChecksumException(String message) {
        super(message);
    }
}
