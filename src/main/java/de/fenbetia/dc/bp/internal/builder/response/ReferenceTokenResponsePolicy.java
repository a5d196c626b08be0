/*
 * Converts data bytes 3 to 17 into the reference token, without trailing NUL characters.
 */
package de.fenbetia.dc.bp.internal.builder.response;

import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

import org.apache.commons.lang3.StringUtils;

public class ReferenceTokenResponsePolicy extends AbstractResponsePolicy {

    @Override
    protected Object convert(byte[] response, ICommunicationJob job) {
        return StringUtils.stripEnd(Frames.text(response, Frames.DATA, Frames.DATA + 15), "\0");
    }
}
