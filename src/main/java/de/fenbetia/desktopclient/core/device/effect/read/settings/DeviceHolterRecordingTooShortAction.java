/*
 * Workflow action that signals a recording too short to evaluate; DeviceResetEffects answers it
 * with a device reset and a warning dialog.
 */
package de.fenbetia.desktopclient.core.device.effect.read.settings;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.workflow.actions.WorkflowTriggerAction;
import de.fenbetia.desktopclient.model.job.Job;

public class DeviceHolterRecordingTooShortAction extends WorkflowTriggerAction<Job> {

    public Device device;
    /**
     * Minutes shown in the warning; the read-settings effect passes 0 when no ECG record time is
     * known.
     */
    public int recordTimeInMinutes;

    public DeviceHolterRecordingTooShortAction() {
    }

    public DeviceHolterRecordingTooShortAction(final Job job, final Device device, final int recordTimeInMinutes) {
        super(job);
        this.device = device;
        this.recordTimeInMinutes = recordTimeInMinutes;
    }
}
