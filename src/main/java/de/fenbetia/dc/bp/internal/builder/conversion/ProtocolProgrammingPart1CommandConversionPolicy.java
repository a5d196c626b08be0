/*
 * First part of a protocol (payload Protocol): number of intervals, show-figures flag and the
 * first two intervals, five bytes each (missing intervals are zero).
 */
package de.fenbetia.dc.bp.internal.builder.conversion;

import de.fenbetia.dc.bp.domain.Protocol;
import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.internal.ICommandConversionPolicy;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

public class ProtocolProgrammingPart1CommandConversionPolicy implements ICommandConversionPolicy {

    @Override
    public byte[] convert(int opcode, ICommunicationJob job) {
        Protocol protocol = (Protocol) job.getPayload();
        byte[] payload = new byte[2 + 2 * Frames.INTERVAL_LENGTH];
        payload[0] = (byte) protocol.getIntervals().size();
        payload[1] = (byte) (protocol.isShowFiguresAfterMeasurement() ? 1 : 0);
        putIntervals(payload, 2, protocol, 0);
        return Frames.command(opcode, payload);
    }

    /**
     * Writes the intervals first and first + 1 of the protocol, if present, from index on.
     */
    static void putIntervals(byte[] payload, int index, Protocol protocol, int first) {
        for (int i = first; i < first + 2 && i < protocol.getIntervals().size(); i++) {
            Frames.putInterval(payload, index + (i - first) * Frames.INTERVAL_LENGTH, protocol.getIntervals().get(i));
        }
    }
}
