/*
 * Shared action that names a job by jobId and a stored report blob by reportBlobName, the input
 * for the decorate step.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.decorate;

import de.fenbetia.rx.models.SharedAction;

public class HxhReportDecorateAction extends SharedAction {

	public String jobId;
	public String reportBlobName;

	public HxhReportDecorateAction() {
	}

	public HxhReportDecorateAction(String jobId, String reportBlobName) {
		this.jobId = jobId;
		this.reportBlobName = reportBlobName;
	}
}
