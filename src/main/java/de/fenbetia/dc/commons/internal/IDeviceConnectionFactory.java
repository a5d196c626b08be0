/*
 * Creates the device connection for a port.
 */
package de.fenbetia.dc.commons.internal;

import de.fenbetia.dc.commons.api.AbstractDeviceConnection;

public interface IDeviceConnectionFactory<P extends IPhysicalPort, A extends IDeviceAdapter, C extends AbstractDeviceConnection> {

    C create(P port, A adapter);
}
