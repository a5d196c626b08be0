/*
 * One device command: how its bytes are built for a job, how often it is retried, and how its
 * reply is checked and converted.
 */
package de.fenbetia.dc.commons.internal;

import de.fenbetia.dc.commons.api.driver.Operation;

public interface ICommand {

    byte[] getCommand(ICommunicationJob job);

    Operation getOperation();

    int getRetries();

    /**
     * Silent commands do not log their failures.
     */
    boolean isSilent();

    ICommandConversionPolicy getCommandConversionPolicy();

    /**
     * @return the policy converting the reply, null if the reply carries no value
     */
    IDeviceResponsePolicy getResponsePolicy();

    Iterable<IResponseValidator> getResponseValidators();
}
