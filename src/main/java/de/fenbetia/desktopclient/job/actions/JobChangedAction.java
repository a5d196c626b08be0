/*
 * Wraps the changed job as the EntityAwareAction entity and tags it with
 * IEntityPermissionSetUpdateAction. It has no fields of its own.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.core.entity.permission.effect.update.IEntityPermissionSetUpdateAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * When job data has been changed, this action is dispatched to save those
 * information.
 *
 */
public class JobChangedAction extends EntityAwareAction<Job> implements IEntityPermissionSetUpdateAction<Job> {

	/**
	 * Leaves the entity unset.
	 */
	public JobChangedAction() {
	}

	public JobChangedAction(Job entity) {
		super(entity);
	}
}
