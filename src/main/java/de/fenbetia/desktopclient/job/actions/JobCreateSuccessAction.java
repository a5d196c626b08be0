/*
 * Has the same shape as JobChangeSuccessAction, but for a newly created job. It passes the job to
 * WorkflowTriggerAction and implements IEntityPermissionSetUpdateAction and IValidateJobAction,
 * adding no state.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.core.entity.permission.effect.update.IEntityPermissionSetUpdateAction;
import de.fenbetia.desktopclient.core.workflow.actions.WorkflowTriggerAction;
import de.fenbetia.desktopclient.model.job.Job;

/**
 * Job Create Success Action.
 *
 */
public class JobCreateSuccessAction
	extends WorkflowTriggerAction<Job>
	implements IEntityPermissionSetUpdateAction<Job>, IValidateJobAction {

	/**
	 * Leaves the job unset.
	 */
	public JobCreateSuccessAction() {
        super();
    }

	public JobCreateSuccessAction(Job entity) {
		super(entity);
	}
}
