/*
 * Requests the export of the carried job. The id is marked in exportsInFlight before this action
 * is emitted.
 */
package de.fenbetia.desktopclient.core.integration.hl7.report.effect.export;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Action which requests exporting an HL7 job.
 */
public class Hl7PerformExportAction extends EntityAwareAction<Job> {

    public Hl7PerformExportAction() {
    }

    public Hl7PerformExportAction(Job job) {
        super(job);
    }

}
