/*
 * Raised once a minute for each HEARTX device; the Read Battery effect answers it with a settings
 * read whose failures are only logged.
 */
package de.fenbetia.desktopclient.core.device.effect.read.settings;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.rx.models.SharedAction;

public class PeriodicDeviceStatusRefreshAction extends SharedAction {

    public Device device;

    public PeriodicDeviceStatusRefreshAction() {
    }

    public PeriodicDeviceStatusRefreshAction(final Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }
}
