/*
 * Base of the reply policies: process runs every validator of the command on the reply and then
 * converts it. The reply length is what the reader waits for, one block reply unless given.
 */
package de.fenbetia.dc.bp.internal.builder.response;

import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.internal.ICommand;
import de.fenbetia.dc.commons.internal.ICommunicationJob;
import de.fenbetia.dc.commons.internal.IDeviceResponsePolicy;
import de.fenbetia.dc.commons.internal.IResponseValidator;

public abstract class AbstractResponsePolicy implements IDeviceResponsePolicy {

    private final int responseLength;

    protected AbstractResponsePolicy() {
        this(Frames.REPLY_LENGTH);
    }

    protected AbstractResponsePolicy(int responseLength) {
        this.responseLength = responseLength;
    }

    public int getResponseLength() {
        return responseLength;
    }

    @Override
    public Object process(ICommand command, byte[] response, ICommunicationJob job) throws ResponseException {
        for (IResponseValidator validator : command.getResponseValidators()) {
            validator.validate(response, job);
        }
        return convert(response, job);
    }

    protected abstract Object convert(byte[] response, ICommunicationJob job) throws ResponseException;
}
