/*
 * Dispatched periodically to validate all jobs again and to expire outdated job issues.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.rx.models.SharedAction;

public class JobValidateJobsScheduledAction extends SharedAction {

	public JobValidateJobsScheduledAction() {
	}
}
