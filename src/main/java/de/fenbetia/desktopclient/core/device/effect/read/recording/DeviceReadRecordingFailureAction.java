/*
 * Reports a failed readout, or a readout that could not be stored, for the job held as the
 * action's entity, with the message key and the device read from; it unlocks the job.
 */
package de.fenbetia.desktopclient.core.device.effect.read.recording;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.entity.permission.effect.unlock.IEntityUnlockAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Action to signal that reading out the recording of a device failed.
 */
public class DeviceReadRecordingFailureAction extends EntityAwareAction<Job> implements IEntityUnlockAction<Job> {
    public String message;
    public Device device;

    public DeviceReadRecordingFailureAction() {
    }

    public DeviceReadRecordingFailureAction(String message, Job job, Device device) {
        super(job);
        this.message = message;
        this.device = device;
    }
}
