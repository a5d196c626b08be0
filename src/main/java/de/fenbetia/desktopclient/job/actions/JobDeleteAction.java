/*
 * Asks for deletion of the wrapped job; it holds only that entity through EntityAwareAction, with
 * no extra state.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * This action will physically delete an existing job.
 *
 */
public class JobDeleteAction extends EntityAwareAction<Job> {

	/**
	 * Leaves the job unset.
	 */
	public JobDeleteAction() {
	}

	public JobDeleteAction(Job entity) {
		super(entity);
	}
}
