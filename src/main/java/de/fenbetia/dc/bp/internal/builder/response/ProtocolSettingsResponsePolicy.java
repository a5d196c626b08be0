/*
 * Converts the two blocks of the protocol settings into a Protocol (without number): block one
 * holds the number of intervals, the show-figures flag and intervals one and two, block two
 * intervals three and four.
 */
package de.fenbetia.dc.bp.internal.builder.response;

import de.fenbetia.dc.bp.domain.Protocol;
import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

public class ProtocolSettingsResponsePolicy extends AbstractResponsePolicy {

    public ProtocolSettingsResponsePolicy(int length) {
        super(length);
    }

    @Override
    protected Object convert(byte[] response, ICommunicationJob job) {
        Protocol protocol = new Protocol();
        protocol.setShowFiguresAfterMeasurement(response[Frames.DATA + 1] != 0);
        for (int i = 0; i < Math.min(response[Frames.DATA], 4); i++) {
            int index = Frames.DATA + (i < 2 ? 2 : Frames.BLOCK_LENGTH - 2 * Frames.INTERVAL_LENGTH) + i * Frames.INTERVAL_LENGTH;
            protocol.getIntervals().add(Frames.interval(response, index));
        }
        return protocol;
    }
}
