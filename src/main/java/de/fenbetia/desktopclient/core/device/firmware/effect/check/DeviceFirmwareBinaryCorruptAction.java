package de.fenbetia.desktopclient.core.device.firmware.effect.check;

import de.fenbetia.rx.models.Action;

/**
 * The firmware update state check failed for the local firmware binary
 */
public class DeviceFirmwareBinaryCorruptAction extends Action {
}
