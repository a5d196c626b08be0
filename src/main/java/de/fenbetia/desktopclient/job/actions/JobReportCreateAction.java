/*
 * Requests a report for the wrapped job; it holds only that entity, with no format or target.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Create a document report of job.
 */
public class JobReportCreateAction extends EntityAwareAction<Job> {

	public JobReportCreateAction() {
	}

	public JobReportCreateAction(Job entity) {
		super(entity);
	}
}
