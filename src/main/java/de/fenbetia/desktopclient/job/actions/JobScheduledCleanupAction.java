/*
 * Carries a run counter for a scheduled cleanup. The action never increments it itself, so the
 * sender supplies each value.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.rx.models.SharedAction;

public class JobScheduledCleanupAction extends SharedAction {

	/**
	 * Stays 0 when the no-argument constructor is used.
	 */
	private long executionCount = 0;

	public JobScheduledCleanupAction(long executionCount) {
		this.executionCount = executionCount;
	}

	public JobScheduledCleanupAction() {
	}

	public long getExecutionCount() {
		return executionCount;
	}

	public void setExecutionCount(long executionCount) {
		this.executionCount = executionCount;
	}
}
