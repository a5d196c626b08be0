/*
 * Result of the decorate step, sent as a workflow trigger action for a Job instead of a plain
 * shared action. The constructor hands the job to the superclass. The blob reference, checksum and
 * last-updated marker correspond to the downloadedReport, serverChecksum and reportLastUpdated
 * fields of HxhReportInfo.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.decorate;

import de.fenbetia.depositbox.BlobFileReference;
import de.fenbetia.desktopclient.core.workflow.actions.WorkflowTriggerAction;
import de.fenbetia.desktopclient.model.job.Job;

/**
 * Result action containing the report's BlobFileReference, the server checksum and the report's last-updated marker.
 */
public class HxhReportDecorateSuccessAction extends WorkflowTriggerAction<Job> {

	public BlobFileReference blobFileReference;
	public String serverChecksum;
	public String reportLastUpdated;

	/**
	 * Leaves all three fields null and gives the superclass no job.
	 */
	public HxhReportDecorateSuccessAction() {
	}

	public HxhReportDecorateSuccessAction(Job job, BlobFileReference blobFileReference, String serverChecksum, String reportLastUpdated) {
		super(job);
		this.blobFileReference = blobFileReference;
		this.serverChecksum = serverChecksum;
		this.reportLastUpdated = reportLastUpdated;
	}
}
