/*
 * Request to read exam settings from a device. DeviceReadSettingsEffects answers it with a success
 * or failure action, and every successful reset raises it again.
 */
package de.fenbetia.desktopclient.core.device.effect.read.settings;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.rx.models.SharedAction;

public class DeviceReadSettingsAction extends SharedAction {

    public Device device;

    public DeviceReadSettingsAction() {
    }

    public DeviceReadSettingsAction(final Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }
}
