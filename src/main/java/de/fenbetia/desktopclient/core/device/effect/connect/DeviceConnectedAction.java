/*
 * Announces an established connection, carrying its UUID and the device. DeviceConnectedEffects
 * reacts to it by showing the main window and requesting a settings read for that device.
 */
package de.fenbetia.desktopclient.core.device.effect.connect;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.rx.models.SharedAction;

/** Is fired, when a device has been connected and the connection is established. **/
public class DeviceConnectedAction extends SharedAction {
    public String connectionUuid;
    public Device device;
    
    public DeviceConnectedAction() {}
    
    public DeviceConnectedAction(final String connectionUuid, final Class connectionClass, final Device device) {
        this.connectionUuid = connectionUuid;
        this.device = device;
    }
}
