/*
 * Converts a voltage in millivolts (data bytes 3 and 4) into a Float in volts.
 */
package de.fenbetia.dc.bp.internal.builder.response;

import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

public class FloatResponsePolicy extends AbstractResponsePolicy {

    @Override
    protected Object convert(byte[] response, ICommunicationJob job) {
        return Frames.u16(response, Frames.DATA) / 1000f;
    }
}
