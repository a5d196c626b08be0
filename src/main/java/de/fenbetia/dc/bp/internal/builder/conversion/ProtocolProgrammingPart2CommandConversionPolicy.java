/*
 * Second part of a protocol (payload Protocol): intervals three and four, five bytes each.
 */
package de.fenbetia.dc.bp.internal.builder.conversion;

import de.fenbetia.dc.bp.domain.Protocol;
import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.internal.ICommandConversionPolicy;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

/**
 * Builds the second protocol programming frame from the same Protocol payload as part one, reusing
 * part one's interval writer with an offset of two.
 */
public class ProtocolProgrammingPart2CommandConversionPolicy implements ICommandConversionPolicy {

    @Override
    public byte[] convert(int opcode, ICommunicationJob job) {
        // Room for exactly two intervals, 2 * INTERVAL_LENGTH bytes, with no count or flag byte;
        // Java zero-fills the array, so any missing interval stays zero.
        byte[] payload = new byte[2 * Frames.INTERVAL_LENGTH];
        // first = 2 writes list entries 2 and 3 from payload index 0; a protocol with three
        // intervals fills only the first INTERVAL_LENGTH bytes, and one with two or fewer writes
        // nothing.
        ProtocolProgrammingPart1CommandConversionPolicy.putIntervals(payload, 0, (Protocol) job.getPayload(), 2);
        return Frames.command(opcode, payload);
    }
}
