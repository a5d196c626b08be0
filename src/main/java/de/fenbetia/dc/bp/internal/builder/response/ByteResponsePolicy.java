/*
 * Converts data byte 3 into an Integer (0 to 255).
 */
package de.fenbetia.dc.bp.internal.builder.response;

import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

public class ByteResponsePolicy extends AbstractResponsePolicy {

    @Override
    protected Object convert(byte[] response, ICommunicationJob job) {
        // Masking turns the signed byte into 0 to 255, e.g. a stored 0xFF gives 255 instead of -1.
        return response[Frames.DATA] & 0xFF;
    }
}
