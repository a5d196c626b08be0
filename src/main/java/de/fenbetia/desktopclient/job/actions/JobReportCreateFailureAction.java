/*
 * Failure reply to JobReportCreateAction, carrying the same job but no error detail.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Job report creation failed.
 */
public class JobReportCreateFailureAction extends EntityAwareAction<Job> {

	public JobReportCreateFailureAction() {
	}

	public JobReportCreateFailureAction(Job entity) {
		super(entity);
	}
}
