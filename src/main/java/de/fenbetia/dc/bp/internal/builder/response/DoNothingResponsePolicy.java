/*
 * Checks the reply and converts nothing.
 */
package de.fenbetia.dc.bp.internal.builder.response;

import de.fenbetia.dc.commons.internal.ICommunicationJob;

public class DoNothingResponsePolicy extends AbstractResponsePolicy {

    @Override
    protected Object convert(byte[] response, ICommunicationJob job) {
        // process has already run every validator before this call, so a bad reply still throws; a
        // good one yields null.
        return null;
    }
}
