/*
 * Carries the job, reset to EXPORT_QUEUED, after a failed export. Handling it removes the
 * in-flight marker, so a later poll can retry the job.
 */
package de.fenbetia.desktopclient.core.integration.hl7.report.effect.export;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Action which gets triggered after exporting an HL7 job failed.
 */
public class Hl7PerformExportFailureAction extends EntityAwareAction<Job> {

    public Hl7PerformExportFailureAction() {
    }

    public Hl7PerformExportFailureAction(Job job) {
        super(job);
    }

}
