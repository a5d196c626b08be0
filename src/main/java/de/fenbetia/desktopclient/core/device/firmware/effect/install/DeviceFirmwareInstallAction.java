/*
 * Carries only the connection UUID of the target device; the install effect looks the device up in
 * the current device state, and an unknown UUID yields a failure action.
 */
package de.fenbetia.desktopclient.core.device.firmware.effect.install;

import de.fenbetia.rx.models.SharedAction;

/**
 * Request to install firmware on a device. The firmware binary is resolved
 * from the local store using the firmware metadata of the HxH state.
 */
public class DeviceFirmwareInstallAction extends SharedAction {
    public String connectionUuid;

    public DeviceFirmwareInstallAction() {}

    public DeviceFirmwareInstallAction(String connectionUuid) {
        this.connectionUuid = connectionUuid;
    }
}
