/*
 * Pairs a job with a candidate device; the prepare effect re-checks this device against current
 * state and the job's reference token before preparing.
 */
package de.fenbetia.desktopclient.core.device.effect.prepare;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.SharedAction;

/**
 * Action to signal that a device matching a job has been found.
 */
public class DevicePrepareMatchingAction extends SharedAction {
  public Job job;
  public Device device;

  public DevicePrepareMatchingAction() {
    super();
  }

  public DevicePrepareMatchingAction(Job job, Device device) {
    super();
    this.job = job;
    this.device = device;
  }
}
