/*
 * Reports a completed install on the device with this connection UUID, with the old and new
 * firmware strings taken from the install result.
 */
package de.fenbetia.desktopclient.core.device.firmware.effect.install;

import de.fenbetia.rx.models.SharedAction;

public class DeviceFirmwareInstallSuccessAction extends SharedAction {
    public String connectionUuid;
    public String oldFirmware;
    public String newFirmware;
    public DeviceFirmwareInstallSuccessAction() {}
    public DeviceFirmwareInstallSuccessAction(String connectionUuid, String oldFirmware, String newFirmware) {
        this.connectionUuid = connectionUuid;
        this.oldFirmware = oldFirmware;
        this.newFirmware = newFirmware;
    }
}
