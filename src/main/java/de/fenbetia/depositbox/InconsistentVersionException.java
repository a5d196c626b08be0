/*
 * The version in a deposit file's name differs from the version in its metadata.
 */
package de.fenbetia.depositbox;

public class InconsistentVersionException extends Exception {

    public InconsistentVersionException(String message) {
        super(message);
    }
}
