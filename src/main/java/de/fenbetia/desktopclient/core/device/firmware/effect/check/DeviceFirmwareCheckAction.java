/*
 * Explicit request to check a device's firmware update state; the check effect reads the device
 * field.
 */
package de.fenbetia.desktopclient.core.device.firmware.effect.check;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.rx.models.Action;

public class DeviceFirmwareCheckAction extends Action {
    public Device device;
    public DeviceFirmwareCheckAction() {}
    public DeviceFirmwareCheckAction(Device device) { this.device = device; }
}
