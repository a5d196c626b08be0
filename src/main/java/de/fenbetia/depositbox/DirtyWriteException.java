/*
 * Signals a rejected write, optionally carrying the stored and attempted versions.
 */
package de.fenbetia.depositbox;

public class DirtyWriteException extends Exception{

    private final int currentVersion;
    private final int attemptedVersion;

    public DirtyWriteException(String message) {
        // Both versions default to 0 when only a message is given, as in the case where create
        // finds the object already exists.
        this(message, 0, 0);
    }

    public DirtyWriteException(String message, int currentVersion, int attemptedVersion) {
        super(message);
        this.currentVersion = currentVersion;
        this.attemptedVersion = attemptedVersion;
    }

    public int getCurrentVersion() {
        return currentVersion;
    }

    public int getAttemptedVersion() {
        return attemptedVersion;
    }
}
