/*
 * Carries a failed EDF export's job and error message as plain data, with no logic of its own.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Edf export failure action.
 *
 * <p>
 * Dispatched when exporting job failed.
 *
 */
public class EdfExportFailureAction extends EntityAwareAction<Job> {

	/**
	 * Null unless set directly or passed to the two-argument constructor.
	 */
	public String errorMessage;

	public EdfExportFailureAction() {
	}

	public EdfExportFailureAction(Job entity, String errorMessage) {
		super(entity);
		this.errorMessage = errorMessage;
	}
}
