/*
 * A license reply is accepted when its status (data byte 3) is 0; any other status means the
 * device refused the license operation.
 */
package de.fenbetia.dc.bp.internal.builder.response.validation;

import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.dc.commons.internal.ICommunicationJob;
import de.fenbetia.dc.commons.internal.IDeviceResponsePolicy;
import de.fenbetia.dc.commons.internal.IResponseValidator;

public class LicenseResponseValidator implements IResponseValidator {

    @Override
    public void validate(byte[] response, ICommunicationJob job) throws IDeviceResponsePolicy.ResponseException {
        if (response[Frames.DATA] != 0) {
            throw new IDeviceResponsePolicy.ResponseException(CommunicationException.ERROR.INPUT_DATA_INVALID,
                                                              "License refused by the device.");
        }
    }
}
