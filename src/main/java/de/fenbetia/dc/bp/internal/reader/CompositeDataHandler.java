/*
 * Follow-up data of a command: when the reply passes the validations, the replies of the added
 * commands are read after it, each into a sub job of the command's job.
 */
package de.fenbetia.dc.bp.internal.reader;

import de.fenbetia.dc.commons.internal.ICommand;
import de.fenbetia.dc.commons.internal.ICommunicationJob;
import de.fenbetia.dc.commons.internal.IDeviceResponsePolicy;
import de.fenbetia.dc.commons.internal.IResponseValidator;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public class CompositeDataHandler {

    private final List<IResponseValidator> validators = new ArrayList<>();
    @Getter
    private final List<ICommand> commands = new ArrayList<>();

    public CompositeDataHandler withValidation(IResponseValidator validator) {
        validators.add(validator);
        return this;
    }

    public CompositeDataHandler addCommand(ICommand command) {
        commands.add(command);
        return this;
    }

    /**
     * @return true if the reply announces the follow-up data
     */
    public boolean accepts(byte[] reply, ICommunicationJob job) {
        try {
            for (IResponseValidator validator : validators) {
                validator.validate(reply, job);
            }
            return true;
        } catch (IDeviceResponsePolicy.ResponseException e) {
            return false;
        }
    }
}
