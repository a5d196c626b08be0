/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.engine.InvalidLicenseException: unchecked, thrown
 * when the engine refuses the licence key.
 */
package com.teamdev.jxbrowser.engine;

public class InvalidLicenseException extends RuntimeException {
    public InvalidLicenseException(String message) {
        super(message);
    }
}
