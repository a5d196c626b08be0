/*
 * Returns a read job together with its id and a new-job flag. The id is kept apart from the
 * entity, and the permission-set interface groups it with the other job update actions.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.core.entity.permission.effect.update.IEntityPermissionSetUpdateAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Job read success action.
 *
 * <p>
 * Carries the read job, its id and whether it is new.
 *
 */
public class JobReadSuccessAction extends EntityAwareAction<Job> implements IEntityPermissionSetUpdateAction<Job> {

	public String id;

	public boolean isNew;

	public JobReadSuccessAction() {
	}

	/**
	 * Takes the id first, then the job, then the flag.
	 */
	public JobReadSuccessAction(String id, Job entity, boolean isNew) {
		super(entity);
		this.id = id;
		this.isNew = isNew;
	}
}
