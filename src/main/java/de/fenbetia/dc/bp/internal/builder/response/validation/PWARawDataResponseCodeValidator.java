/*
 * Pulse wave raw data follows a pulse wave reply only if its extended status (last byte) is 0.
 */
package de.fenbetia.dc.bp.internal.builder.response.validation;

import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.dc.commons.internal.ICommunicationJob;
import de.fenbetia.dc.commons.internal.IDeviceResponsePolicy;
import de.fenbetia.dc.commons.internal.IResponseValidator;

public class PWARawDataResponseCodeValidator implements IResponseValidator {

    @Override
    public void validate(byte[] response, ICommunicationJob job) throws IDeviceResponsePolicy.ResponseException {
        if (response[response.length - 1] != 0) {
            throw new IDeviceResponsePolicy.ResponseException(CommunicationException.ERROR.COMMUNICATION_INVALID_RESPONSE_DATA,
                                                              "No pulse wave data, status " + response[response.length - 1]);
        }
    }
}
