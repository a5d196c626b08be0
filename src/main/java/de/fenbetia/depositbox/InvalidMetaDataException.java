/*
 * The metadata of a deposit file does not fit the expected type or version.
 */
package de.fenbetia.depositbox;

public class InvalidMetaDataException extends Exception {

    public InvalidMetaDataException(String message) {
        super(message);
    }
}
