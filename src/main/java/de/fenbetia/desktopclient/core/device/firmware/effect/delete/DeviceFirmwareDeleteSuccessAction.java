/*
 * Emitted when deleteAllFirmwareFiles returned without throwing.
 */
package de.fenbetia.desktopclient.core.device.firmware.effect.delete;

import de.fenbetia.rx.models.Action;

public class DeviceFirmwareDeleteSuccessAction extends Action {
}
