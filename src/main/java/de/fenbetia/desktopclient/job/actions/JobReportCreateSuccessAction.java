/*
 * Success reply to JobReportCreateAction, carrying the job plus a BlobFileReference to the report.
 * As a WorkflowTriggerAction, its base type differs from the request and failure actions.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.depositbox.BlobFileReference;
import de.fenbetia.desktopclient.core.workflow.actions.WorkflowTriggerAction;
import de.fenbetia.desktopclient.model.job.Job;

/**
 * Job report creation succeeded.
 *
 * <p>
 * Carries a reference to the created report file.
 *
 */
public class JobReportCreateSuccessAction extends WorkflowTriggerAction<Job> {

	/**
	 * Null after the no-argument constructor.
	 */
	public BlobFileReference blobFileReference;

	public JobReportCreateSuccessAction() {
	}

	public JobReportCreateSuccessAction(Job entity, BlobFileReference blobFileReference) {
		super(entity);
		this.blobFileReference = blobFileReference;
	}
}
