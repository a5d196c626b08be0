/*
 * The owner in a deposit file's name differs from the owner in its audit record.
 */
package de.fenbetia.depositbox;

public class InconsistentOwnerException extends Exception {

    public InconsistentOwnerException(String message) {
        super(message);
    }
}
