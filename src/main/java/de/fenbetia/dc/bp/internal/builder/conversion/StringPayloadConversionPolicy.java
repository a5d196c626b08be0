/*
 * Opcode, the payload text cut or NUL-padded to a fixed length, and the checksum.
 */
package de.fenbetia.dc.bp.internal.builder.conversion;

import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.internal.ICommandConversionPolicy;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

public class StringPayloadConversionPolicy implements ICommandConversionPolicy {

    private final int length;

    public StringPayloadConversionPolicy(int length) {
        this.length = length;
    }

    @Override
    public byte[] convert(int opcode, ICommunicationJob job) {
        return Frames.command(opcode, Frames.text((String) job.getPayload(), length));
    }
}
