/*
 * Emitted when deleting the stored firmware files threw an exception.
 */
package de.fenbetia.desktopclient.core.device.firmware.effect.delete;

import de.fenbetia.rx.models.Action;

public class DeviceFirmwareDeleteFailureAction extends Action {
}
