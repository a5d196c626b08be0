/*
 * Header (additional data) block commands: opcode, block number (job attribute BLOCK_NUMBER) and,
 * for writing, the 20-byte block buffer, then the checksum. The 68 header bytes are spread over
 * four blocks; block i holds BYTES_PER_BLOCK[i] bytes from STARTPOSITION_PER_BLOCK[i] of its buffer.
 */
package de.fenbetia.dc.bp.internal.builder.conversion;

import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.internal.ICommandConversionPolicy;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

public class HeaderCommandConversionPolicy implements ICommandConversionPolicy {

    public static int[] STARTPOSITION_PER_BLOCK = {3, 3, 3, 3};
    public static int[] BYTES_PER_BLOCK = {17, 17, 17, 17};

    @Override
    public byte[] convert(int opcode, ICommunicationJob job) {
        byte blockNumber = ((Integer) job.getJobAttribute("BLOCK_NUMBER")).byteValue();
        if (job.getPayload() instanceof byte[] block) {
            byte[] payload = new byte[1 + block.length];
            payload[0] = blockNumber;
            System.arraycopy(block, 0, payload, 1, block.length);
            return Frames.command(opcode, payload);
        }
        return Frames.command(opcode, blockNumber);
    }
}
