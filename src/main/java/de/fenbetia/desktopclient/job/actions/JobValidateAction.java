/*
 * Asks an external application to confirm it knows the wrapped job; it carries only that job.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Validate if the external application knows this job.
 *
 */
public class JobValidateAction extends EntityAwareAction<Job> {


	public JobValidateAction() {
	}

	public JobValidateAction(Job entity) {
		super(entity);
	}
}
