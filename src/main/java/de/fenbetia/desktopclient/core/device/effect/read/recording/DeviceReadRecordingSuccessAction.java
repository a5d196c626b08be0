/*
 * Reports a finished readout, carrying the built Recording, the source device, the installation
 * id, the Hxh token flag and the job as entity. DeviceReadRecordingEffects emits it after all
 * event actions and reacts to it by persisting the job and then resetting MOB or HEARTX devices.
 */
package de.fenbetia.desktopclient.core.device.effect.read.recording;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.entity.permission.effect.unlock.IEntityUnlockAction;
import de.fenbetia.desktopclient.core.recording.Recording;
import de.fenbetia.desktopclient.core.workflow.actions.WorkflowTriggerAction;
import de.fenbetia.desktopclient.model.job.Job;

/**
 * Indicates that a recording has been successfully read out from a supported device.
 * This action is dispatched by {@link DeviceReadRecordingEffects}.
 */
public class DeviceReadRecordingSuccessAction extends WorkflowTriggerAction<Job> implements IEntityUnlockAction<Job> {
    /**
     * Recording read out from the device
     */
    public Recording recording;

    /**
     * Device the recording was read out from
     */
    public Device device;

    /**
     * Installation that read out the recording
     */
    public String recordingReadOutBy;

    /**
     * Indicates whether the client configuration has an Hxh token
     */
    public boolean hasHxhToken;

    public DeviceReadRecordingSuccessAction() {
    }

    /**
     * Defaults recordingReadOutBy to null and hasHxhToken to false.
     */
    public DeviceReadRecordingSuccessAction(Recording recording, Device device, Job job) {
        this(recording, device, null, false, job);
    }

    /**
     * Defaults hasHxhToken to false.
     */
    public DeviceReadRecordingSuccessAction(Recording recording, Device device, String recordingReadOutBy, Job job) {
        this(recording, device, recordingReadOutBy, false, job);
    }

    /**
     * All shorter constructors delegate here; the job is handed to WorkflowTriggerAction as the
     * entity, which the reset effects later read back through getEntity.
     */
    public DeviceReadRecordingSuccessAction(Recording recording, Device device, String recordingReadOutBy, boolean hasHxhToken, Job job) {
        super(job);
        this.recording = recording;
        this.device = device;
        this.recordingReadOutBy = recordingReadOutBy;
        this.hasHxhToken = hasHxhToken;
    }
}
