package de.fenbetia.desktopclient.core.hxhapi;

/**
 * Connection status indicator for the HxH Service link.
 */
public enum HxhConnectionStatus {
    /** No credentials configured. */
    UNCONFIGURED,
    /** Test connection in progress. */
    CONNECTING,
    /** Connection verified successfully. */
    CONNECTED,
    /** Connection failed. */
    FAILED
}
