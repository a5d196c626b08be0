/*
 * Opcode, the protocol number if the payload is one, and the checksum.
 */
package de.fenbetia.dc.bp.internal.builder.conversion;

import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.internal.ICommandConversionPolicy;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

public class ProtocolSettingsCommandConversionPolicy implements ICommandConversionPolicy {

    @Override
    public byte[] convert(int opcode, ICommunicationJob job) {
        return job.getPayload() instanceof Integer number ? Frames.command(opcode, number.byteValue())
                : Frames.command(opcode);
    }
}
