/*
 * Shared action saying that jobId's report is not shown; error is true on failures and false when
 * the report is being deleted.
 */
package de.fenbetia.desktopclient.core.report.effect.show;

import de.fenbetia.rx.models.SharedAction;

public class ReportPrepareViewerFailureAction extends SharedAction {
    public String jobId;
    public boolean error;

    public ReportPrepareViewerFailureAction() {
    }

    public ReportPrepareViewerFailureAction(final String jobId, boolean error) {
        this.jobId = jobId;
        this.error = error;
    }
}
