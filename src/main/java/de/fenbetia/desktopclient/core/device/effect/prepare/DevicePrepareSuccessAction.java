/*
 * Reports a successful preparation: device is the one returned by the device manager, and the
 * entity is the job stamped with that device and its send time; it triggers the relation and
 * battery effects.
 */
package de.fenbetia.desktopclient.core.device.effect.prepare;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.entity.permission.effect.unlock.IEntityUnlockAction;
import de.fenbetia.desktopclient.core.workflow.actions.WorkflowTriggerAction;
import de.fenbetia.desktopclient.model.job.Job;

/**
 * Action to signal that preparing a job on a specific device was successful.
 */
public class DevicePrepareSuccessAction extends WorkflowTriggerAction<Job>
    implements IEntityUnlockAction<Job> {
  public Device device;

  public DevicePrepareSuccessAction() {
    super();
  }

  public DevicePrepareSuccessAction(Device device, Job entity) {
    super(entity);
    this.device = device;
  }
}
