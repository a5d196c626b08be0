/*
 * Converts data bytes 3 to 8 into a LocalDateTime, null when unset.
 */
package de.fenbetia.dc.bp.internal.builder.response;

import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

public class DateTimeResponsePolicy extends AbstractResponsePolicy {

    @Override
    protected Object convert(byte[] response, ICommunicationJob job) {
        return Frames.dateTime(response, Frames.DATA);
    }
}
