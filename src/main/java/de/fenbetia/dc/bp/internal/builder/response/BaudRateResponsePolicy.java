/*
 * Reply (ACK) to a baud rate switch: the connection takes the requested speed (job attribute
 * BAUD_RATE), which applies when it is opened again.
 */
package de.fenbetia.dc.bp.internal.builder.response;

import de.fenbetia.dc.commons.api.DeviceType;
import de.fenbetia.dc.commons.internal.ICommunicationJob;
import de.fenbetia.dc.commons.internal.SerialDeviceConnection;

public class BaudRateResponsePolicy extends AbstractResponsePolicy {

    public BaudRateResponsePolicy(int length) {
        super(length);
    }

    @Override
    protected Object convert(byte[] response, ICommunicationJob job) {
        DeviceType.INTERFACE_SPEED speed = (DeviceType.INTERFACE_SPEED) job.getJobAttribute("BAUD_RATE");
        ((SerialDeviceConnection<?, ?>) job.getConnection()).setSpeed(speed);
        return speed;
    }
}
