/*
 * A shared action reporting that a status request failed, with the job id and an error message.
 * Both stay null with the no-argument constructor.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.status;

import de.fenbetia.rx.models.SharedAction;

public class HxhGetReportStatusFailureAction extends SharedAction {
    public String jobId;
    public String errorMessage;

    public HxhGetReportStatusFailureAction() {
        super();
    }

    public HxhGetReportStatusFailureAction(String jobId, String errorMessage) {
        super();
        this.jobId = jobId;
        this.errorMessage = errorMessage;
    }
}
