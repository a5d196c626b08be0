/*
 * The low four bits of the byte at crcIndex must be the CRC-4 of the bytes from (inclusive) to to
 * (exclusive).
 */
package de.fenbetia.dc.bp.internal.builder.response.validation;

import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.dc.commons.internal.ICommunicationJob;
import de.fenbetia.dc.commons.internal.IDeviceResponsePolicy;
import de.fenbetia.dc.commons.internal.IResponseValidator;

/**
 * Validator for replies guarded by a four-bit CRC; the range and the checksum position are fixed
 * per instance when the command is built.
 */
public class CRC4ChecksumResponseValidator implements IResponseValidator {

    private final int from;
    private final int to;
    private final int crcIndex;

    public CRC4ChecksumResponseValidator(int from, int to, int crcIndex) {
        this.from = from;
        this.to = to;
        this.crcIndex = crcIndex;
    }

    @Override
    public void validate(byte[] response, ICommunicationJob job) throws IDeviceResponsePolicy.ResponseException {
        // Only the low nibble of the stored byte is compared, so its upper four bits are ignored,
        // e.g. a stored 0xA7 is checked as 7. A crcIndex past the reply end throws
        // ArrayIndexOutOfBoundsException.
        if (Frames.crc4(response, from, to) != (response[crcIndex] & 0x0F)) {
            // A mismatch fails the reply as invalid response data, naming the checked range in the
            // message.
            throw new IDeviceResponsePolicy.ResponseException(CommunicationException.ERROR.COMMUNICATION_INVALID_RESPONSE_DATA,
                                                              "CRC4 of bytes " + from + " to " + to + " does not match.");
        }
    }
}
