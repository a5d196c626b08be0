/*
 * Converts the reply bytes from (inclusive) to to (exclusive) into text, unchanged.
 */
package de.fenbetia.dc.bp.internal.builder.response;

import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

public class StringResponsePolicy extends AbstractResponsePolicy {

    private final int from;
    private final int to;

    public StringResponsePolicy(int from, int to) {
        this.from = from;
        this.to = to;
    }

    @Override
    protected Object convert(byte[] response, ICommunicationJob job) {
        return Frames.text(response, from, to);
    }
}
