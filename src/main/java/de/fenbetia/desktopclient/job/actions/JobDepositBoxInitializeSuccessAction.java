/*
 * Success counterpart of JobDepositBoxInitializeAction. It returns a database id rather than the
 * path that was requested.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.rx.models.SharedAction;

/**
 * Job depositbox initialization complete.
 *
 * <p>
 * Carries the id of the initialized database.
 *
 */
public class JobDepositBoxInitializeSuccessAction extends SharedAction {

	/**
	 * Null after the no-argument constructor.
	 */
	public String databaseId;

	public JobDepositBoxInitializeSuccessAction() {
	}

	public JobDepositBoxInitializeSuccessAction(String databaseId) {
		this.databaseId = databaseId;
	}
}
