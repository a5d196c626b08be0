/*
 * Selects the wrapped job; it holds only that entity, with no extra state.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Selects a job.
 */
public class JobSelectAction extends EntityAwareAction<Job> {

	public JobSelectAction() {
	}

	public JobSelectAction(Job entity) {
		super(entity);
	}
}
