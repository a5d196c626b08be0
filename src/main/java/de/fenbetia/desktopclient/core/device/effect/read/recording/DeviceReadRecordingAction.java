/*
 * Requests a readout, with the job as the entity given to EntityAwareAction and device as the
 * source of the data. DeviceReadRecordingEffects emits it for a device with a long-enough
 * recording and answers it by reading the measurements.
 */
package de.fenbetia.desktopclient.core.device.effect.read.recording;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.entity.permission.effect.lock.IEntityLockAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Instructs effects to read out a recording, which is stored on an supported device
 * at this point the devices and job's are in a locked state
 * <b>NOTE:</b> is usually not issued manually, but instead be instructed by here defined Effects
 */
public class DeviceReadRecordingAction extends EntityAwareAction<Job> implements IEntityLockAction<Job> {
    /**
     * Device to read out the recording from
     */
    public Device device;

    public DeviceReadRecordingAction() {
    }

    public DeviceReadRecordingAction(Device device, Job job) {
        super(job);
        this.device = device;
    }
}
