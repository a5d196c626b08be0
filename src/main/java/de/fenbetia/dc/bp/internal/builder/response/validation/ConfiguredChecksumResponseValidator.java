/*
 * The byte at checksumIndex must be the sum of the bytes from..to (both inclusive), modulo 256.
 */
package de.fenbetia.dc.bp.internal.builder.response.validation;

import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.dc.commons.internal.ICommunicationJob;
import de.fenbetia.dc.commons.internal.IDeviceResponsePolicy;
import de.fenbetia.dc.commons.internal.IResponseValidator;

/**
 * Validator for an additive one-byte checksum; MultiChecksumResponseValidator creates one per
 * block.
 */
public class ConfiguredChecksumResponseValidator implements IResponseValidator {

    private final int from;
    private final int to;
    private final int checksumIndex;

    public ConfiguredChecksumResponseValidator(int from, int to, int checksumIndex) {
        this.from = from;
        this.to = to;
        this.checksumIndex = checksumIndex;
    }

    @Override
    public void validate(byte[] response, ICommunicationJob job) throws IDeviceResponsePolicy.ResponseException {
        // The sum wraps at 256, e.g. bytes 0x80 and 0x90 add to 0x110 and give 0x10.
        int checksum = Frames.checksum(response, from, to);
        // The mask is needed because Java bytes are signed: a stored 0xF0 reads as -16 and only
        // compares equal to the sum 240 once masked.
        if (checksum != (response[checksumIndex] & 0xFF)) {
            // The message gives both the computed and the received checksum in hex, to tell a
            // wrong range from a corrupted byte.
            throw new IDeviceResponsePolicy.ResponseException(CommunicationException.ERROR.COMMUNICATION_INVALID_RESPONSE_DATA,
                String.format("Checksum of bytes %d to %d is 0x%02X, reply has 0x%02X", from, to, checksum,
                              response[checksumIndex] & 0xFF));
        }
    }
}
