/*
 * Device connection over a serial port. open sets the port to the connection's current speed,
 * opens it and hands received bytes to the reader; finalizeExecution closes the port again unless
 * the next transaction has begun, so a port is only held while transactions run. The speed can be
 * changed (baud rate switch and toggle) and applies from the next open.
 */
package de.fenbetia.dc.commons.internal;

import de.fenbetia.dc.commons.api.AbstractDeviceConnection;
import de.fenbetia.dc.commons.api.AbstractDeviceInformation;
import de.fenbetia.dc.commons.api.DeviceType;
import de.fenbetia.dc.commons.api.IDeviceAndCableListener;
import de.fenbetia.dc.commons.api.ITimingProvider;
import de.fenbetia.dc.commons.api.driver.IDiscoveryDriver;

import lombok.Getter;
import lombok.Setter;

public abstract class SerialDeviceConnection<A extends IDeviceAdapter, I extends AbstractDeviceInformation>
    extends AbstractDeviceConnection<ISerialPort, A, I> {

    @Getter
    private final ISerialPortReader reader;
    @Getter
    private final ITimingProvider timingProvider;
    @Getter
    @Setter
    private volatile DeviceType.INTERFACE_SPEED speed;

    protected SerialDeviceConnection(DeviceType.INTERFACE_TYPE connectionType, DeviceType.INTERFACE_SPEED speed,
                                     Port<ISerialPort> port, ISerialPortReader reader,
                                     ITimingProvider timingProvider, A adapter) {
        super(connectionType, port, adapter);
        this.speed = speed;
        this.reader = reader;
        this.timingProvider = timingProvider;
    }

    /**
     * @return the driver bound to the device, null while no device is identified
     */
    public abstract IDiscoveryDriver getDriver();

    @Override
    public synchronized boolean open(IDeviceAndCableListener.STATE_HINT hint) {
        ISerialPort serialPort = port.getPhysicalPort();
        if (serialPort.isOpen()) {
            return true;
        }
        serialPort.setBaudRate(speed.getBaudRate());
        if (!serialPort.openPort()) {
            return false;
        }
        serialPort.addDataListener(reader::received);
        return true;
    }

    @Override
    protected synchronized void finalizeExecution() {
        // The manager has released the lock already; a transaction that took it meanwhile keeps
        // the port open.
        if (!busy()) {
            close();
        }
    }

    public synchronized void close() {
        ISerialPort serialPort = port.getPhysicalPort();
        serialPort.removeDataListener();
        serialPort.closePort();
    }
}
