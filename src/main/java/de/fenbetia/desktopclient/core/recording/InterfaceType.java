/*
 * Connection kinds, which RecordingMapper maps to and from their constant names.
 */
package de.fenbetia.desktopclient.core.recording;

/**
 * Defines how the devices interfaces with the PC.
 */
public enum InterfaceType {
    IR, USB, BT
}
