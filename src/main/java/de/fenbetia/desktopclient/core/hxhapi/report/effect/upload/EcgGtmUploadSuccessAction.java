/*
 * Workflow-triggering action emitted once a job's ECG files were uploaded; the effects answer it
 * by dropping the job's upload-failure issue.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.upload;

import de.fenbetia.desktopclient.core.workflow.actions.WorkflowTriggerAction;
import de.fenbetia.desktopclient.model.job.Job;

public class EcgGtmUploadSuccessAction extends WorkflowTriggerAction<Job> {
    /**
     * Name the GTM file was stored under, for example recordings/42.gtm for job id 42.
     */
    public String blobName;

    public EcgGtmUploadSuccessAction() {
    }

    public EcgGtmUploadSuccessAction(Job job, String blobName) {
        super(job);
        this.blobName = blobName;
    }
}
