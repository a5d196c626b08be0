/*
 * Carries the exported job with its HL7 stage set to FINISHED. It releases the in-flight marker
 * and may trigger the workflow-completed action.
 */
package de.fenbetia.desktopclient.core.integration.hl7.report.effect.export;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Action which gets triggered after an HL7 job has been exported.
 */
public class Hl7PerformExportSuccessAction extends EntityAwareAction<Job> {

    public Hl7PerformExportSuccessAction() {
    }

    public Hl7PerformExportSuccessAction(Job job) {
        super(job);
    }

}
