/*
 * Creates the connection for a serial port: USB, at the basic profile's default speed, with its
 * own reply reader and the profile timing.
 */
package de.fenbetia.dc.bp.internal;

import de.fenbetia.dc.bp.IEMBPV1Adapter;
import de.fenbetia.dc.bp.internal.flow.TimingProvider;
import de.fenbetia.dc.bp.internal.reader.SerialPortReader;
import de.fenbetia.dc.commons.api.AbstractDeviceConnection;
import de.fenbetia.dc.commons.api.DeviceType;
import de.fenbetia.dc.commons.internal.IDeviceConnectionFactory;
import de.fenbetia.dc.commons.internal.ISerialPort;

public class DeviceConnectionFactory implements IDeviceConnectionFactory<ISerialPort, IEMBPV1Adapter, IEMMobDeviceConnection> {

    @Override
    public IEMMobDeviceConnection create(ISerialPort port, IEMBPV1Adapter adapter) {
        return new IEMMobDeviceConnection(DeviceType.INTERFACE_TYPE.USB,
                                          DeviceProfileProvider.getInstance().getBasic().getDefaultBaudRate(),
                                          new AbstractDeviceConnection.Port<>(port, port.getSystemPortPath()),
                                          new SerialPortReader(), new TimingProvider(), adapter);
    }
}
