/*
 * Reports a failed install for this connection UUID: unknown device, missing local binary, or an
 * error from the install call.
 */
package de.fenbetia.desktopclient.core.device.firmware.effect.install;

import de.fenbetia.rx.models.SharedAction;

public class DeviceFirmwareInstallFailureAction extends SharedAction {
    public String connectionUuid;
    public DeviceFirmwareInstallFailureAction() {}
    public DeviceFirmwareInstallFailureAction(String connectionUuid) { this.connectionUuid = connectionUuid; }
}
