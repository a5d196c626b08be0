/*
 * A checked exception whose message is built by filling the device type into DEFAULT_MESSAGE with
 * MessageFormat.
 */
package de.fenbetia.dc.commons.api.exception;

import java.text.MessageFormat;

/**
 * Thrown when a device is not present but required.
 */
public class NoDevicePresentException extends Exception {

  public static final String DEFAULT_MESSAGE = "No device of type {0} connected.";

  public NoDevicePresentException(String deviceType) {
    super(MessageFormat.format(DEFAULT_MESSAGE, deviceType));
  }

}
