/*
 * Converts a hash reply (two blocks) into the 42 hash keys: the data bytes of both blocks.
 */
package de.fenbetia.dc.bp.internal.builder.response;

import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

public class HashResponsePolicy extends AbstractResponsePolicy {

    public HashResponsePolicy(int length) {
        super(length);
    }

    @Override
    protected Object convert(byte[] response, ICommunicationJob job) {
        byte[] keys = new byte[2 * Frames.DATA_LENGTH];
        System.arraycopy(response, Frames.DATA, keys, 0, Frames.DATA_LENGTH);
        System.arraycopy(response, Frames.DATA + Frames.BLOCK_LENGTH, keys, Frames.DATA_LENGTH, Frames.DATA_LENGTH);
        return keys;
    }
}
