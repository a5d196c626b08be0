/*
 * Converts data bytes 3 and 4 (high byte first) into an Integer.
 */
package de.fenbetia.dc.bp.internal.builder.response;

import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

public class IntegerResponsePolicy extends AbstractResponsePolicy {

    @Override
    protected Object convert(byte[] response, ICommunicationJob job) {
        return Frames.u16(response, Frames.DATA);
    }
}
