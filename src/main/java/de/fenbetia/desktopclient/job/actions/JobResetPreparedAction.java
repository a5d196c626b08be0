/*
 * Asks to reset a job's prepared state. It is itself a WorkflowTriggerAction and carries only the
 * job.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.core.workflow.actions.WorkflowTriggerAction;
import de.fenbetia.desktopclient.model.job.Job;

/**
 * Reset the prepared state of a job.
 */
public class JobResetPreparedAction extends WorkflowTriggerAction<Job> {

	public JobResetPreparedAction() {
	}

	public JobResetPreparedAction(Job entity) {
		super(entity);
	}
}
