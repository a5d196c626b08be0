/*
 * Asks the device to switch to the fastest speed the profile lists for the connection's interface.
 * The payload byte is that baud rate divided by 9600; the speed is kept in the job attribute
 * BAUD_RATE for the reply policy.
 */
package de.fenbetia.dc.bp.internal.builder.conversion;

import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.bp.internal.flow.CommunicationJob;
import de.fenbetia.dc.commons.api.DeviceType;
import de.fenbetia.dc.commons.internal.ICommandConversionPolicy;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

import java.util.Comparator;
import java.util.List;

public class BaudRateCommandConversionPolicy implements ICommandConversionPolicy {

    @Override
    public byte[] convert(int opcode, ICommunicationJob job) {
        CommunicationJob communicationJob = (CommunicationJob) job;
        DeviceType.DeviceInterface deviceInterface = communicationJob.getDeviceProfile().getDeviceType().getInterfaces()
                                                                     .get(communicationJob.getConnection().getConnectionType());
        DeviceType.INTERFACE_SPEED speed = (deviceInterface == null ? List.<DeviceType.INTERFACE_SPEED>of() : deviceInterface.getSpeeds())
            .stream().max(Comparator.comparingInt(DeviceType.INTERFACE_SPEED::getBaudRate))
            .orElse(communicationJob.getConnection().getSpeed());
        communicationJob.addJobAttribute("BAUD_RATE", speed);
        return Frames.command(opcode, (byte) (speed.getBaudRate() / 9600));
    }
}
