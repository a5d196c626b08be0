/*
 * Reports a failed deletion. Unlike JobDeleteAction, it carries the job in a public field rather
 * than as an EntityAwareAction entity.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.SharedAction;

/**
 * Job delete failure action.
 * <p>
 * will be dispatched when deletion of a job failed.
 * the job will be attached.
 *
 */
public class JobDeleteFailureAction extends SharedAction {

	/**
	 * Null after the no-argument constructor.
	 */
	public Job job;

	public JobDeleteFailureAction() {
	}

	public JobDeleteFailureAction(Job job) {
		this.job = job;
	}
}
