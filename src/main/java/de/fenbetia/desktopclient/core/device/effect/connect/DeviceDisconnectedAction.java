/*
 * Carries only the connection UUID of a lost connection; handlers receive no Device object.
 */
package de.fenbetia.desktopclient.core.device.effect.connect;

import de.fenbetia.rx.models.SharedAction;

/** Is fired, when a device has been disconnected and the connection is lost. **/
public class DeviceDisconnectedAction extends SharedAction {
    public String connectionUuid;

    public DeviceDisconnectedAction() {}

    public DeviceDisconnectedAction(final String connectionUuid) {
        this.connectionUuid = connectionUuid;
    }
}
