/*
 * Asks to hide a job, held as a public field rather than as an entity.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.SharedAction;

/**
 * Hide an existing job.
 */
public class JobHideAction extends SharedAction {

	public Job job;

	public JobHideAction() {
	}

	public JobHideAction(Job job) {
		this.job = job;
	}
}
