/*
 * Action reporting that a job's GTM upload did not complete; the effects answer it by adding the
 * ECG upload-failure issue to the job.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.upload;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

public class EcgGtmUploadFailureAction extends EntityAwareAction<Job> {
    public EcgGtmUploadFailureAction() {
    }

    public EcgGtmUploadFailureAction(Job job) {
        super(job);
    }
}
