/*
 * Workflow action emitted after a reset completes. It carries the device and, through the base
 * class, the request's job, which may be null, and it leads to a fresh settings read.
 */
package de.fenbetia.desktopclient.core.device.effect.reset;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.workflow.actions.WorkflowTriggerAction;
import de.fenbetia.desktopclient.model.job.Job;

public class DeviceResetSuccessAction extends WorkflowTriggerAction<Job> {

    public Device device;

    public DeviceResetSuccessAction() {
    }

    public DeviceResetSuccessAction(final Device device, final Job job) {
        super(job);
        this.device = device;
    }
}
