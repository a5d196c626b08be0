/*
 * Reports a completed deletion with the job as the EntityAwareAction entity. Implementing
 * IEntityPermissionSetUpdateAction puts it in the same group as the change and read success
 * actions.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.core.entity.permission.effect.update.IEntityPermissionSetUpdateAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Job delete success action.
 *
 * <p>
 * Dispatched with job as payload after the job has been deleted.
 *
 * <p>
 * The payload entity should be treated as an updated entity including its
 * permission set.
 *
 */
public class JobDeleteSuccessAction extends EntityAwareAction<Job> implements IEntityPermissionSetUpdateAction<Job> {

	public JobDeleteSuccessAction() {
	}

	/**
	 * Passes the job unchanged to the superclass constructor.
	 */
	public JobDeleteSuccessAction(Job entity) {
		super(entity);
	}
}
