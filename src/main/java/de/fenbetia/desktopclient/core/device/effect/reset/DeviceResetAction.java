/*
 * Request to reset a device, optionally with a job that is handed on to the success action. The
 * one-argument constructor, used for too-short recordings, leaves the job null.
 */
package de.fenbetia.desktopclient.core.device.effect.reset;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.SharedAction;

public class DeviceResetAction extends SharedAction {

    public Device device;
    public Job job;

    public DeviceResetAction() {
    }


    public DeviceResetAction(final Device device) {
        this.device = device;
    }

    public DeviceResetAction(final Device device, final Job job) {
        this.device = device;
        this.job = job;
    }
}
