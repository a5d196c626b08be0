/*
 * Checks count consecutive blocks of a multi-block reply, the first starting at start, each like a
 * one-block reply: the sum of identifier and data is the byte after them.
 */
package de.fenbetia.dc.bp.internal.builder.response.validation;

import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.internal.ICommunicationJob;
import de.fenbetia.dc.commons.internal.IDeviceResponsePolicy;
import de.fenbetia.dc.commons.internal.IResponseValidator;

public class MultiChecksumResponseValidator implements IResponseValidator {

    private final int start;
    private final int blockLength;
    private final int count;

    public MultiChecksumResponseValidator(int start, int blockLength, int count) {
        this.start = start;
        this.blockLength = blockLength;
        this.count = count;
    }

    @Override
    public void validate(byte[] response, ICommunicationJob job) throws IDeviceResponsePolicy.ResponseException {
        for (int k = 0; k < count; k++) {
            int from = start + k * blockLength;
            new ConfiguredChecksumResponseValidator(from, from + Frames.DATA_LENGTH, from + Frames.DATA_LENGTH + 1)
                .validate(response, job);
        }
    }
}
