/*
 * Creates the job for an operation of a driver, on a shared context or a connection.
 */
package de.fenbetia.dc.bp.internal.flow;

import de.fenbetia.dc.bp.internal.IEMMobDeviceConnection;
import de.fenbetia.dc.bp.internal.driver.DeviceDiscoverDriver;
import de.fenbetia.dc.commons.api.driver.Operation;
import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.dc.commons.internal.ICommand;

/**
 * Every overload ends in the one taking a context and a payload. That one looks the command up in
 * the driver and throws a CommunicationException for an operation the driver lacks, so a job never
 * holds a null command. The overloads taking a connection wrap it in a new
 * CommandExecutionContext, so such a job shares its context with no other job. The overloads
 * without a payload pass null.
 */
public final class CommunicationJobFactory {

    /**
     * Only static methods are offered, so no instance is ever made.
     */
    private CommunicationJobFactory() {
    }

    public static CommunicationJob create(DeviceDiscoverDriver driver, Operation operation, CommandExecutionContext context) {
        return create(driver, operation, context, null);
    }

    public static CommunicationJob create(DeviceDiscoverDriver driver, Operation operation, CommandExecutionContext context,
                                          Object payload) {
        ICommand command = driver.getCommand(operation);
        if (command == null) {
            throw new CommunicationException(CommunicationException.ERROR.GENERAL_UNKNOWN_ERROR,
                                             "Operation " + operation.getOperation() + " is not supported by the device.");
        }
        return new CommunicationJob(driver, command, context, payload);
    }

    public static CommunicationJob create(DeviceDiscoverDriver driver, Operation operation, IEMMobDeviceConnection connection) {
        return create(driver, operation, new CommandExecutionContext(connection), null);
    }

    public static CommunicationJob create(DeviceDiscoverDriver driver, Operation operation, IEMMobDeviceConnection connection,
                                          Object payload) {
        return create(driver, operation, new CommandExecutionContext(connection), payload);
    }
}
