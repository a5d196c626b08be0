/*
 * Result of a firmware update state check for one device, identified by connection UUID: whether
 * an update is possible and whether it is critical.
 */
package de.fenbetia.desktopclient.core.device.firmware.effect.check;

import de.fenbetia.rx.models.SharedAction;

public class DeviceFirmwareUpdateStateAction extends SharedAction {
    public String connectionUuid;
    public boolean updatePossible;
    public boolean critical;
    public DeviceFirmwareUpdateStateAction() {}
    public DeviceFirmwareUpdateStateAction(String connectionUuid, boolean updatePossible, boolean critical) {
        this.connectionUuid = connectionUuid;
        this.updatePossible = updatePossible;
        this.critical = critical;
    }
}
