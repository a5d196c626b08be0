/*
 * Switches a connection to the other of its two speeds (9600 and 115200 baud) and tries a silent
 * sync there, for devices that still run at the speed of an earlier session.
 */
package de.fenbetia.dc.bp.internal.driver;

import de.fenbetia.dc.bp.IEMBPV1Adapter;
import de.fenbetia.dc.bp.domain.AbpmDeviceInformation;
import de.fenbetia.dc.commons.api.DeviceType;
import de.fenbetia.dc.commons.api.IDeviceAndCableListener;
import de.fenbetia.dc.commons.api.driver.IDiscoveryDriver;
import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.dc.commons.internal.SerialDeviceConnection;

public final class BaudRateSupport {

    private static final BaudRateSupport INSTANCE = new BaudRateSupport();

    private BaudRateSupport() {
    }

    public static BaudRateSupport get() {
        return INSTANCE;
    }

    /**
     * @return true if the device answered at the other speed; the connection keeps that speed
     * either way
     */
    public boolean toggle(SerialDeviceConnection<IEMBPV1Adapter, AbpmDeviceInformation> connection, IDiscoveryDriver driver) {
        connection.close();
        connection.setSpeed(connection.getSpeed() == DeviceType.INTERFACE_SPEED.BAUD_9600
                            ? DeviceType.INTERFACE_SPEED.BAUD_115200 : DeviceType.INTERFACE_SPEED.BAUD_9600);
        try {
            return connection.open(IDeviceAndCableListener.STATE_HINT.SILENT) && driver.syncSilent(connection);
        } catch (CommunicationException e) {
            return false;
        }
    }
}
