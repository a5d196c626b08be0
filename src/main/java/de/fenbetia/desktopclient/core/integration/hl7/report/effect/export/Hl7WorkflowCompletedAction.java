/*
 * Emitted only when the job, looked up in the latest job state after a successful export, has HL7
 * stage FINISHED. It carries that stored job.
 */
package de.fenbetia.desktopclient.core.integration.hl7.report.effect.export;

import de.fenbetia.desktopclient.core.integration.effect.export.IntegrationWorkflowCompletedAction;
import de.fenbetia.desktopclient.model.job.Job;

/**
 * Dispatched after an HL7 export was delivered and the job's HL7 integration is finished.
 */
public class Hl7WorkflowCompletedAction extends IntegrationWorkflowCompletedAction {

    public Hl7WorkflowCompletedAction() {
    }

    public Hl7WorkflowCompletedAction(Job job) {
        super(job);
    }

}
