/*
 * A shared action reporting that a report download failed for a job, with the job id and an error
 * message. Both stay null with the no-argument constructor.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.download;

import de.fenbetia.rx.models.SharedAction;

public class HxhReportDownloadFailureAction extends SharedAction {
    public String jobId;
    public String errorMessage;

    public HxhReportDownloadFailureAction() {
        super();
    }

    public HxhReportDownloadFailureAction(String jobId, String errorMessage) {
        super();
        this.jobId = jobId;
        this.errorMessage = errorMessage;
    }
}
