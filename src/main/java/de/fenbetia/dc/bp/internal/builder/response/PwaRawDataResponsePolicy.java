/*
 * Converts pulse wave raw data into its bytes (without the extended status byte).
 */
package de.fenbetia.dc.bp.internal.builder.response;

import de.fenbetia.dc.commons.internal.ICommunicationJob;

import java.util.Arrays;

public class PwaRawDataResponsePolicy extends AbstractResponsePolicy {

    public PwaRawDataResponsePolicy(int length) {
        super(length);
    }

    @Override
    protected Object convert(byte[] response, ICommunicationJob job) {
        return Arrays.copyOf(response, getResponseLength());
    }
}
