/*
 * Converts data bytes 3 to 14 into the serial number, without padding (NUL or blank).
 */
package de.fenbetia.dc.bp.internal.builder.response;

import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

import org.apache.commons.lang3.StringUtils;

public class SerialNumberResponsePolicy extends AbstractResponsePolicy {

    @Override
    protected Object convert(byte[] response, ICommunicationJob job) {
        return StringUtils.stripEnd(Frames.text(response, Frames.DATA, Frames.DATA + 12), "\0 ");
    }
}
