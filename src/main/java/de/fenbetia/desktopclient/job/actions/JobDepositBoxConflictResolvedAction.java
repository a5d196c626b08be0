/*
 * Signals a resolved deposit-box conflict for one job, held in a public field rather than as an
 * EntityAwareAction entity.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.SharedAction;

/**
 * Dispatched when a depositbox conflict of the given job has been resolved.
 *
 */
public class JobDepositBoxConflictResolvedAction extends SharedAction {

	public Job job;

	public JobDepositBoxConflictResolvedAction() {
	}

	/**
	 * Stores the job reference as given.
	 */
	public JobDepositBoxConflictResolvedAction(Job job) {
		this.job = job;
	}
}
