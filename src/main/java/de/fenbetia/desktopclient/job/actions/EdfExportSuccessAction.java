/*
 * Reports a finished EDF export by carrying the job and the target path. Unlike the failure
 * action, it extends WorkflowTriggerAction rather than EntityAwareAction.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.core.workflow.actions.WorkflowTriggerAction;
import de.fenbetia.desktopclient.model.job.Job;

/**
 * EDF export success action.
 *
 * <p>
 * Dispatched after a export to an edf file to the given location
 * successfully performed.
 *
 */
public class EdfExportSuccessAction extends WorkflowTriggerAction<Job> {

	/**
	 * Stored as given with no check; null after the no-argument constructor.
	 */
	public String path;

	public EdfExportSuccessAction() {
	}

	public EdfExportSuccessAction(Job entity, String path) {
		super(entity);
		this.path = path;
	}
}
