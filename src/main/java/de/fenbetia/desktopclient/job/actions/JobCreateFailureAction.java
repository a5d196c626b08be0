/*
 * Carries the cause of a failed job creation. No job exists yet, so it extends SharedAction and
 * holds only the error.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.rx.models.SharedAction;

/**
 * Failure case of creating an empty job.
 *
 * <p>
 * Should be triggered when creation fails.
 */
public class JobCreateFailureAction extends SharedAction {

	/**
	 * Typed Object, so any error value fits; readers must check its type.
	 */
	public Object error;

	public JobCreateFailureAction() {
	}

	public JobCreateFailureAction(Object error) {
		this.error = error;
	}
}
