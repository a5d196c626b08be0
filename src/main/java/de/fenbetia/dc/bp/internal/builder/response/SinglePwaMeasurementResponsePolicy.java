/*
 * Reply to a pulse wave request, ACK and extended status: true if the status is 0, i.e. the raw data follows.
 */
package de.fenbetia.dc.bp.internal.builder.response;

import de.fenbetia.dc.commons.internal.ICommunicationJob;

public class SinglePwaMeasurementResponsePolicy extends AbstractResponsePolicy {

    public SinglePwaMeasurementResponsePolicy() {
        super(1);
    }

    @Override
    protected Object convert(byte[] response, ICommunicationJob job) {
        return response[response.length - 1] == 0;
    }
}
