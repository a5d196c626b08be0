/*
 * Workflow trigger action announcing that a job's report exists; it carries the job looked up from
 * the current job state.
 */
package de.fenbetia.desktopclient.core.report.effect.ready;

import de.fenbetia.desktopclient.core.workflow.actions.WorkflowTriggerAction;
import de.fenbetia.desktopclient.model.job.Job;

public class JobReportReadyAction extends WorkflowTriggerAction<Job> {

    public JobReportReadyAction() {
    }

    public JobReportReadyAction(final Job entity) {
        super(entity);
    }

}
