/*
 * A shared action carrying a finished report download: the job id, a blob reference to the
 * downloaded file, the server checksum and the report's last-updated string.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.download;

import de.fenbetia.depositbox.BlobFileReference;
import de.fenbetia.rx.models.SharedAction;

public class HxhReportDownloadSuccessAction extends SharedAction {
    public String jobId;
    public BlobFileReference downloadedReport;
    public String serverChecksum;
    public String reportLastUpdated;

    public HxhReportDownloadSuccessAction() {
        super();
    }

    public HxhReportDownloadSuccessAction(String jobId, BlobFileReference downloadedReport,
            String serverChecksum, String reportLastUpdated) {
        super();
        this.jobId = jobId;
        this.downloadedReport = downloadedReport;
        this.serverChecksum = serverChecksum;
        this.reportLastUpdated = reportLastUpdated;
    }

    /**
     * Returns null instead of throwing when no downloaded report is set, as happens after the
     * no-argument constructor.
     */
    public String getReportBlobName() {
        return downloadedReport != null ? downloadedReport.getBlobName() : null;
    }
}
