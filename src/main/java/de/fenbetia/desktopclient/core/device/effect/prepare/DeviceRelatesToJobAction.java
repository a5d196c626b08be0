/*
 * Links a prepared device to a job, emitted after a successful preparation or when a job created
 * from measurements reaches the prepared stage with its device connected.
 */
package de.fenbetia.desktopclient.core.device.effect.prepare;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.SharedAction;

/**
 * Action to signal that a prepared device relates to the respective job.
 */
public class DeviceRelatesToJobAction extends SharedAction {
  public Device device;
  public Job job;

  public DeviceRelatesToJobAction() {
    super();
  }

  public DeviceRelatesToJobAction(Device device, Job job) {
    super();
    this.device = device;
    this.job = job;
  }
}
