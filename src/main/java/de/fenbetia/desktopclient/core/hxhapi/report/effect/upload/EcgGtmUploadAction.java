/*
 * Action that asks the upload effects to send a job's ECG files; the job travels as the action's
 * entity.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.upload;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

public class EcgGtmUploadAction extends EntityAwareAction<Job> {
    public EcgGtmUploadAction() {
    }

    public EcgGtmUploadAction(Job job) {
        super(job);
    }
}
