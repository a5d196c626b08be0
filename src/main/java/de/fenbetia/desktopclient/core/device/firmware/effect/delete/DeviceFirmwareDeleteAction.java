/*
 * Request to delete all locally stored firmware files.
 */
package de.fenbetia.desktopclient.core.device.firmware.effect.delete;

import de.fenbetia.rx.models.Action;

public class DeviceFirmwareDeleteAction extends Action {
}
