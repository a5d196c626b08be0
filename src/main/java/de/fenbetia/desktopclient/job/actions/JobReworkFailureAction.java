/*
 * Failure reply to JobReworkAction, carrying the same job as entity but no error detail.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Dispatched when sending a job back to rework failed.
 *
 */
public class JobReworkFailureAction extends EntityAwareAction<Job> {

	public JobReworkFailureAction() {
	}

	public JobReworkFailureAction(Job entity) {
		super(entity);
	}
}
