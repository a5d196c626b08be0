/*
 * Builds connections for discovered USB ports, using each port's system path as the port
 * identifier and giving every connection the one driver passed in at construction.
 */
package de.fenbetia.dc.ecg.gtm;

import de.fenbetia.dc.commons.api.AbstractDeviceConnection;
import de.fenbetia.dc.commons.internal.IDeviceConnectionFactory;

public class ECGDeviceConnectionFactory implements IDeviceConnectionFactory<USBPort, GTMECGV1Adapter, ECGDeviceConnection> {

    private GetemedECGDriver driver;

    public ECGDeviceConnectionFactory(GetemedECGDriver driver) {
        this.driver = driver;
    }

    @Override
    public ECGDeviceConnection create(USBPort port, GTMECGV1Adapter adapter) {
        return new ECGDeviceConnection(new AbstractDeviceConnection.Port<>(port, port.getSystemPortPath()), driver, adapter);
    }
}
