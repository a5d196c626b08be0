/*
 * Base of the actions that carry a number of job issues.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.model.job.JobIssue;
import de.fenbetia.rx.models.SharedAction;

public class JobIssuesAction extends SharedAction {

	private JobIssue[] items = new JobIssue[0];

	public JobIssuesAction() {
	}

	public JobIssuesAction(JobIssue[] items) {
		this.items = items;
	}

	public JobIssue[] getItems() {
		return items;
	}
}
