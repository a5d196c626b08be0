/*
 * Requests writing the job's settings to the device; DevicePrepareEffects answers it through the
 * device manager with a success or failure action. The job stays locked until then.
 */
package de.fenbetia.desktopclient.core.device.effect.prepare;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.entity.permission.effect.lock.IEntityLockAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Action to prepare a specific device for a job.
 */
public class DevicePrepareAction extends EntityAwareAction<Job> implements IEntityLockAction<Job> {
  /**
   * Device to prepare
   */
  public Device device;

  public DevicePrepareAction() {
  }

  public DevicePrepareAction(Job job, Device device) {
    super(job);
    this.device = device;
  }

  public Device getDevice() {
    return device;
  }
}
