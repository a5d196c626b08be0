/*
 * Success reply to JobReworkAction. Unlike the request and failure actions, it extends
 * WorkflowTriggerAction, still carrying only the job.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.core.workflow.actions.WorkflowTriggerAction;
import de.fenbetia.desktopclient.model.job.Job;

/**
 * Dispatched when a job has been sent back to rework.
 *
 */
public class JobReworkSuccessAction extends WorkflowTriggerAction<Job> {

	public JobReworkSuccessAction() {
	}

	public JobReworkSuccessAction(Job entity) {
		super(entity);
	}
}
