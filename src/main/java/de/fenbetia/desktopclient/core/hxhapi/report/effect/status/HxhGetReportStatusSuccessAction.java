/*
 * A shared action carrying a job's report status result: the status text, quick-view URL, report
 * URL and last-updated string. All of them are public mutable fields.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.status;

import de.fenbetia.rx.models.SharedAction;

public class HxhGetReportStatusSuccessAction extends SharedAction {

    public String jobId;
    public String status;
    public String quickViewUrl;
    public String reportUrl;
    public String reportLastUpdated;

    public HxhGetReportStatusSuccessAction() {}

    /**
     * Leaves reportLastUpdated null. Only the five-argument constructor sets it, so consumers must
     * allow for its absence.
     */
    public HxhGetReportStatusSuccessAction(String jobId, String status, String quickViewUrl, String reportUrl) {
        this.jobId = jobId;
        this.status = status;
        this.quickViewUrl = quickViewUrl;
        this.reportUrl = reportUrl;
    }

    public HxhGetReportStatusSuccessAction(String jobId, String status, String quickViewUrl, String reportUrl, String reportLastUpdated) {
        this.jobId = jobId;
        this.status = status;
        this.quickViewUrl = quickViewUrl;
        this.reportUrl = reportUrl;
        this.reportLastUpdated = reportLastUpdated;
    }
}
