/*
 * A plain action naming the job whose report download was skipped. It extends Action rather than
 * SharedAction, and jobId is null with the no-argument constructor.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.download;

import de.fenbetia.rx.models.Action;

public class HxhReportDownloadSkippedAction extends Action {
    public String jobId;

    public HxhReportDownloadSkippedAction() {
        super();
    }

    public HxhReportDownloadSkippedAction(String jobId) {
        super();
        this.jobId = jobId;
    }
}
