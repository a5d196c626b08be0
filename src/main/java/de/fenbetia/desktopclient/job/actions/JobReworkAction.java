/*
 * Requests that the wrapped job be sent back to rework; it carries only the job.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Send a job back to rework.
 *
 */
public class JobReworkAction extends EntityAwareAction<Job> {

	public JobReworkAction() {
	}

	public JobReworkAction(Job entity) {
		super(entity);
	}
}
