/*
 * One execution of a command on a connection: its payload and attributes, its result, the sub
 * jobs for data read after the reply, and the time it took.
 */
package de.fenbetia.dc.commons.internal;

import de.fenbetia.dc.commons.api.AbstractDeviceConnection;
import de.fenbetia.dc.commons.api.AbstractDeviceInformation;
import de.fenbetia.dc.commons.api.DeviceProfile;

import java.util.List;

public interface ICommunicationJob<C extends AbstractDeviceConnection, P extends DeviceProfile> {

    ICommand getCommand();

    /**
     * @return the result of this job's own command
     */
    CommunicationResult getResult();

    /**
     * @return the result of the last sub job, or this job's result when it has none
     */
    CommunicationResult getLatestResult();

    List<? extends ICommunicationJob<C, P>> getSubJobs();

    C getConnection();

    P getDeviceProfile();

    AbstractDeviceInformation getDeviceInformation();

    Object getPayload();

    Object getJobAttribute(String key);

    long getDurationMillis();
}
