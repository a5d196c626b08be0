/*
 * Identifies the laboratory job by a reference token string instead of a Job object, and carries
 * nothing else.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.rx.models.SharedAction;

/**
 * Reset a given laboratory jobs stage to ready for assignment.
 */
public class JobResetToReadyForAssignmentAction extends SharedAction {

	/**
	 * Null after the no-argument constructor.
	 */
	public String referenceToken;

	public JobResetToReadyForAssignmentAction() {
	}

	public JobResetToReadyForAssignmentAction(String referenceToken) {
		this.referenceToken = referenceToken;
	}
}
