/*
 * Success reply to JobValidateAction. As a WorkflowTriggerAction, it adds a report URL string to
 * the job.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.core.workflow.actions.WorkflowTriggerAction;
import de.fenbetia.desktopclient.model.job.Job;

public class JobValidateSuccessAction extends WorkflowTriggerAction<Job> {

	/**
	 * Null after the no-argument constructor.
	 */
	public String reportUrl;

	public JobValidateSuccessAction() {
	}

	public JobValidateSuccessAction(Job entity, String reportUrl) {
		super(entity);
		this.reportUrl = reportUrl;
	}
}
