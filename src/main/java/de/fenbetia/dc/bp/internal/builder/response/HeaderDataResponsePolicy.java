/*
 * Converts a header block reply into the 20-byte block buffer (data bytes 3 to 22).
 */
package de.fenbetia.dc.bp.internal.builder.response;

import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

import java.util.Arrays;

public class HeaderDataResponsePolicy extends AbstractResponsePolicy {

    @Override
    protected Object convert(byte[] response, ICommunicationJob job) {
        return Arrays.copyOfRange(response, Frames.DATA, Frames.DATA + 20);
    }
}
