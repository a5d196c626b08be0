/*
 * A plain action carrying a job id, report URL and last-updated string. It extends Action rather
 * than SharedAction, and all fields stay null with the no-argument constructor.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.status;

import de.fenbetia.rx.models.Action;

public class HxhForeignReportStatusAction extends Action {
    public String jobId;
    public String reportUrl;
    public String reportLastUpdated;

    public HxhForeignReportStatusAction() { super(); }

    public HxhForeignReportStatusAction(String jobId, String reportUrl, String reportLastUpdated) {
        super();
        this.jobId = jobId;
        this.reportUrl = reportUrl;
        this.reportLastUpdated = reportLastUpdated;
    }
}
