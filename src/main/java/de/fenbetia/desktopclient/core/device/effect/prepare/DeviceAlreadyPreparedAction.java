/*
 * A shared action that pairs a device with the job it is already prepared for, plus a reference
 * token stored as given.
 */
package de.fenbetia.desktopclient.core.device.effect.prepare;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.SharedAction;

/**
 * Signals that the device is already prepared for the given job.
 */
public class DeviceAlreadyPreparedAction extends SharedAction {

    public Job job;
    public Device device;
    public String referenceToken;

    public DeviceAlreadyPreparedAction() {}

    /**
     * The argument order is device, job, token, which differs from the field order.
     */
    public DeviceAlreadyPreparedAction(final Device device, final Job job, final String referenceToken) {
        this.device = device;
        this.job = job;
        this.referenceToken = referenceToken;
    }
}
