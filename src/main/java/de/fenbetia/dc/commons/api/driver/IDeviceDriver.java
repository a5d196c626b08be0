/*
 * A driver and the commands it offers per operation.
 */
package de.fenbetia.dc.commons.api.driver;

import de.fenbetia.dc.commons.internal.ICommand;
import de.fenbetia.dc.commons.internal.IPhysicalPort;

import java.util.Map;

public interface IDeviceDriver<P extends IPhysicalPort> {

    Map<Operation, ICommand> getCommands();

    /**
     * @return the command, null if the driver has none for the operation
     */
    ICommand getCommand(Operation operation);
}
