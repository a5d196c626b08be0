/*
 * Signals failed deposit-box initialization; it carries no error detail, only its type.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.rx.models.SharedAction;

public class JobDepositBoxInitializeFailureAction extends SharedAction {

	public JobDepositBoxInitializeFailureAction() {
	}
}
