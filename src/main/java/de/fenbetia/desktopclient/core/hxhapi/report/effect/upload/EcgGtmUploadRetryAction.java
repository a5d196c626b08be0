/*
 * Action asking for another GTM upload of a job; the effects allow it only while the job's HxH
 * stage is UPLOAD_FAILED.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.upload;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

public class EcgGtmUploadRetryAction extends EntityAwareAction<Job> {
    public EcgGtmUploadRetryAction() {
    }

    public EcgGtmUploadRetryAction(Job job) {
        super(job);
    }
}
