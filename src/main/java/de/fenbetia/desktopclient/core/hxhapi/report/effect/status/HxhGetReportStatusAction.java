/*
 * A shared action asking for one job's report status. Its fields are final, and reportLastUpdated
 * is null unless the two-argument constructor is used.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.status;

import de.fenbetia.rx.models.SharedAction;

public class HxhGetReportStatusAction extends SharedAction {
    public final String jobId;
    public final String reportLastUpdated;

    /**
     * Both fields must be set to null explicitly, because every constructor has to assign each
     * final field.
     */
    public HxhGetReportStatusAction() {
        this.jobId = null;
        this.reportLastUpdated = null;
    }

    public HxhGetReportStatusAction(String jobId) {
        this.jobId = jobId;
        this.reportLastUpdated = null;
    }

    public HxhGetReportStatusAction(String jobId, String reportLastUpdated) {
        this.jobId = jobId;
        this.reportLastUpdated = reportLastUpdated;
    }
}
