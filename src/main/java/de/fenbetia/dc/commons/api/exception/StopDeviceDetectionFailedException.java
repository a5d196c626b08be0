/*
 * Thrown when the device detection service did not stop in time.
 */
package de.fenbetia.dc.commons.api.exception;

public class StopDeviceDetectionFailedException extends Exception {

    public StopDeviceDetectionFailedException() {
        super("Device detection did not stop.");
    }
}
