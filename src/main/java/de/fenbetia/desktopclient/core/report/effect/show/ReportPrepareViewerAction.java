/*
 * Shared action asking for the report of the job with jobId to be prepared for the report viewer.
 */
package de.fenbetia.desktopclient.core.report.effect.show;

import de.fenbetia.rx.models.SharedAction;

public class ReportPrepareViewerAction extends SharedAction {
    public String jobId;

    public ReportPrepareViewerAction() {
    }

    public ReportPrepareViewerAction(final String jobId) {
        this.jobId = jobId;
    }
}
