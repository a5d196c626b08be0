/*
 * Its meaning lies in its type and the two interfaces it implements,
 * IEntityPermissionSetUpdateAction and IValidateJobAction. It only passes the job to
 * WorkflowTriggerAction and adds no fields or methods.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.core.entity.permission.effect.update.IEntityPermissionSetUpdateAction;
import de.fenbetia.desktopclient.core.workflow.actions.WorkflowTriggerAction;
import de.fenbetia.desktopclient.model.job.Job;

/**
 * Job Change Success Action.
 *
 */
public class JobChangeSuccessAction
	extends WorkflowTriggerAction<Job>
	implements IEntityPermissionSetUpdateAction<Job>, IValidateJobAction {
    /**
     * Leaves the job unset.
     */
    public JobChangeSuccessAction() {
        super();
    }

	public JobChangeSuccessAction(Job job) {
        super(job);
    }
}
