/*
 * One execution of a command of a driver: payload, attributes for the conversion policies, the
 * result of the latest attempt, sub jobs for follow-up data, attempts, failures and time spent.
 * exec runs it through the CommandExecutor. The device profile is the driver's.
 */
package de.fenbetia.dc.bp.internal.flow;

import de.fenbetia.dc.bp.domain.AbpmDeviceInformation;
import de.fenbetia.dc.bp.domain.AbpmDeviceProfile;
import de.fenbetia.dc.bp.internal.IEMMobDeviceConnection;
import de.fenbetia.dc.bp.internal.driver.DeviceDiscoverDriver;
import de.fenbetia.dc.commons.internal.CommunicationResult;
import de.fenbetia.dc.commons.internal.ICommand;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
public class CommunicationJob implements ICommunicationJob<IEMMobDeviceConnection, AbpmDeviceProfile> {

    private static final CommandExecutor EXECUTOR = new CommandExecutor();

    private final DeviceDiscoverDriver driver;
    private final ICommand command;
    private final CommandExecutionContext context;
    private final Object payload;
    private CommunicationResult result = new CommunicationResult();
    private final List<CommunicationJob> subJobs = new ArrayList<>();
    private final Map<String, Object> jobAttributes = new HashMap<>();
    private final List<Exception> exceptions = new ArrayList<>();
    private int attempts;
    private long durationMillis;
    private int expectedResultSize;

    public CommunicationJob(DeviceDiscoverDriver driver, ICommand command, CommandExecutionContext context, Object payload) {
        this.driver = driver;
        this.command = command;
        this.context = context;
        this.payload = payload;
    }

    public CommunicationJob exec() {
        return EXECUTOR.exec(this);
    }

    @Override
    public CommunicationResult getLatestResult() {
        return subJobs.isEmpty() ? result : subJobs.get(subJobs.size() - 1).getLatestResult();
    }

    @Override
    public IEMMobDeviceConnection getConnection() {
        return context.getDeviceConnection();
    }

    @Override
    public AbpmDeviceProfile getDeviceProfile() {
        return (AbpmDeviceProfile) driver.getDeviceProfile();
    }

    @Override
    public AbpmDeviceInformation getDeviceInformation() {
        return getConnection().getDeviceInformation();
    }

    @Override
    public Object getJobAttribute(String key) {
        return jobAttributes.get(key);
    }

    public CommunicationJob addJobAttribute(String key, Object value) {
        jobAttributes.put(key, value);
        return this;
    }

    /**
     * An interrupted thread aborts the job instead of retrying it.
     */
    public boolean isAborted() {
        return Thread.currentThread().isInterrupted();
    }

    public void newAttempt() {
        attempts++;
    }

    public void add(Exception exception) {
        exceptions.add(exception);
    }

    public void addDuration(long millis) {
        durationMillis += millis;
    }

    public CommunicationJob setExpectedResultSize(int expectedResultSize) {
        this.expectedResultSize = expectedResultSize;
        return this;
    }

    /**
     * Adds a job for the command on the same driver and connection.
     */
    public CommunicationJob addSubJob(ICommand subCommand) {
        CommunicationJob subJob = new CommunicationJob(driver, subCommand, context, null);
        subJobs.add(subJob);
        return subJob;
    }

    /**
     * Clears result and sub jobs before an attempt.
     */
    public void reset() {
        result = new CommunicationResult();
        subJobs.clear();
    }
}
