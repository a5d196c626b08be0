/*
 * Watches one approved port on its own thread and keeps the device connection of that port.
 */
package de.fenbetia.dc.commons.internal;

import de.fenbetia.dc.commons.api.AbstractDeviceConnection;

public interface IActivePortWatch<C extends AbstractDeviceConnection> extends Runnable {

    boolean isConnected();

    C getDeviceConnection();

    void stop();
}
