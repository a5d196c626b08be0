/*
 * Failure reply to JobHideAction, carrying the same job in a public field.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.SharedAction;

/**
 * This action should be dispatched when hiding of a job failed.
 *
 */
public class JobHideFailureAction extends SharedAction {

	/**
	 * Null after the no-argument constructor.
	 */
	public Job job;

	public JobHideFailureAction() {
	}

	public JobHideFailureAction(Job job) {
		this.job = job;
	}
}
