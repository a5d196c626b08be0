/*
 * Requests a new job for one device with given exam settings, holding both as public mutable
 * fields. No job exists yet, so it extends SharedAction rather than EntityAwareAction.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.model.job.exam.ExamSettings;
import de.fenbetia.rx.models.SharedAction;

/**
 * Job create from measurements action.
 *
 * <p>
 * With this action user want to create a new job based on a selected kind of
 * device and with specific measurement settings.
 *
 */
public class JobCreateFromMeasurementsAction extends SharedAction {

	public ExamSettings examSettings;
	public Device device;

	public JobCreateFromMeasurementsAction() {
	}

	/**
	 * Takes the device first and the settings second, the reverse of the field declarations.
	 */
	public JobCreateFromMeasurementsAction(Device device, ExamSettings examSettings) {
		this.device = device;
		this.examSettings = examSettings;
	}
}
