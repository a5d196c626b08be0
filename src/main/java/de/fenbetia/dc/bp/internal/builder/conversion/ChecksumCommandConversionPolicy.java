/*
 * The command is its opcode followed by the checksum.
 */
package de.fenbetia.dc.bp.internal.builder.conversion;

import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.internal.ICommandConversionPolicy;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

public class ChecksumCommandConversionPolicy implements ICommandConversionPolicy {

    @Override
    public byte[] convert(int opcode, ICommunicationJob job) {
        return Frames.command(opcode);
    }
}
