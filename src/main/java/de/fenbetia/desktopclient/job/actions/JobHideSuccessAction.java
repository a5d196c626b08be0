/*
 * Success reply to JobHideAction. Unlike the request and failure actions, it holds the job as an
 * EntityAwareAction entity.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * This action should be dispatched when hiding of an job succeeded.
 *
 */
public class JobHideSuccessAction extends EntityAwareAction<Job> {

	public JobHideSuccessAction() {
	}

	public JobHideSuccessAction(Job entity) {
		super(entity);
	}
}
