/*
 * A shared action that holds the job id, report URL and last-updated string for one report
 * download. All three are public mutable strings, and the no-argument constructor leaves them
 * null.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.download;

import de.fenbetia.rx.models.SharedAction;

public class HxhReportDownloadAction extends SharedAction {
    public String jobId;
    public String reportUrl;
    public String reportLastUpdated;

    public HxhReportDownloadAction() {
        super();
    }

    public HxhReportDownloadAction(String jobId, String reportUrl, String reportLastUpdated) {
        super();
        this.jobId = jobId;
        this.reportUrl = reportUrl;
        this.reportLastUpdated = reportLastUpdated;
    }
}
