/*
 * Result of a failed settings read, keyed by the device's connection UUID;
 * DeviceReadSettingsEffects turns it into an error dialog.
 */
package de.fenbetia.desktopclient.core.device.effect.read.settings;

import de.fenbetia.rx.models.SharedAction;

public class DeviceReadSettingsFailureAction extends SharedAction {

    public String connectionUuid;

    public DeviceReadSettingsFailureAction() {
    }

    public DeviceReadSettingsFailureAction(final String connectionUuid) {
        this.connectionUuid = connectionUuid;
    }
}
