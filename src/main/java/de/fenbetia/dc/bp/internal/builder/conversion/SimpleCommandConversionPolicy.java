/*
 * The command is its opcode alone.
 */
package de.fenbetia.dc.bp.internal.builder.conversion;

import de.fenbetia.dc.commons.internal.ICommandConversionPolicy;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

public class SimpleCommandConversionPolicy implements ICommandConversionPolicy {

    @Override
    public byte[] convert(int opcode, ICommunicationJob job) {
        // The job is not read, and Frames.command is not used; the cast keeps only the low eight
        // bits of the opcode, e.g. 0x1A5 becomes 0xA5.
        return new byte[] {(byte) opcode};
    }
}
