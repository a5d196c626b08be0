package de.fenbetia.desktopclient.core.device;

/**
 * Device category passed as mapping context into every DeviceMapper conversion.
 */
public enum DeviceClass {

    MOB,
    HEARTX
}
