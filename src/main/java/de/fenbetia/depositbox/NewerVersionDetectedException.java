/*
 * IOException raised when stored data has a higher model version than the running code expects. It
 * keeps both numbers, the form in which DepositEventObserver.onNewerVersionDetected receives it.
 */
package de.fenbetia.depositbox;

import java.io.IOException;

public class NewerVersionDetectedException extends IOException {
    private final int detectedVersion;
    private final int currentVersion;

    public NewerVersionDetectedException(final int detectedVersion, final int currentVersion) {
        super(String.format("DepositBox: Newer version %d found, version %d expected", detectedVersion, currentVersion));
        this.detectedVersion = detectedVersion;
        this.currentVersion = currentVersion;
    }

    public int getDetectedVersion() {
        return detectedVersion;
    }

    public int getCurrentVersion() {
        return currentVersion;
    }
}
