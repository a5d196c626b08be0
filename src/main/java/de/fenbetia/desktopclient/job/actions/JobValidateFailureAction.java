/*
 * Failure reply to JobValidateAction, carrying the same job and no error detail.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

public class JobValidateFailureAction extends EntityAwareAction<Job> {

	public JobValidateFailureAction() {
	}

	public JobValidateFailureAction(Job entity) {
		super(entity);
	}
}
