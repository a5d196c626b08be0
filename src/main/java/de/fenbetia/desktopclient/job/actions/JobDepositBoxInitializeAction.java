/*
 * Asks for deposit-box initialization at a path and carries nothing else.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.rx.models.SharedAction;

/**
 * Initialize depositbox at the given path.
 *
 */
public class JobDepositBoxInitializeAction extends SharedAction {

	/**
	 * Taken as given with no check; null after the no-argument constructor.
	 */
	public String path;

	public JobDepositBoxInitializeAction() {
	}

	public JobDepositBoxInitializeAction(String path) {
		this.path = path;
	}
}
