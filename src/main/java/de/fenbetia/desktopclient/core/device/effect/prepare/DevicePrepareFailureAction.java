/*
 * Reports a failed preparation for the job held as the action's entity, with either the
 * missing-device message key or the message of the thrown exception.
 */
package de.fenbetia.desktopclient.core.device.effect.prepare;

import de.fenbetia.desktopclient.core.entity.permission.effect.unlock.IEntityUnlockAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Action to signal that the device prepare failed.
 */
public class DevicePrepareFailureAction extends EntityAwareAction<Job>
    implements IEntityUnlockAction<Job> {
  public String message;

  public DevicePrepareFailureAction() {
    super();
  }

  public DevicePrepareFailureAction(String message, Job job) {
    super(job);
    this.message = message;
  }
}
