/*
 * Marks a job as prepared for a (re-)export: the job reducer reopens its integration at
 * READY_TO_EXPORT without the previous export file, and the workflow moves a completed job back
 * to result processing. The GDT and HL7 export effects then start the export from the stored job.
 */
package de.fenbetia.desktopclient.core.integration.effect.export;

import de.fenbetia.desktopclient.core.workflow.actions.WorkflowTriggerAction;
import de.fenbetia.desktopclient.model.job.Job;

/**
 * An integration export of a job was prepared; manual marks an export the user asked for.
 */
public class IntegrationExportPreparedAction extends WorkflowTriggerAction<Job> {

    private boolean manual;

    public IntegrationExportPreparedAction() {
    }

    public IntegrationExportPreparedAction(Job entity, boolean manual) {
        super(entity);
        this.manual = manual;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

}
