/*
 * Reports missing job-list storage. Its public path and configuration fields let the polling
 * effect rebuild what it awaits and later send availability with the same configuration.
 */
package de.fenbetia.desktopclient.job.effect.storage;

import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.models.SharedAction;

/** Dispatched when the job-list storage is NOT available. */
public class JobListStorageUnavailableAction extends SharedAction {

	public String path;
	public ClientConfiguration configuration;


	public JobListStorageUnavailableAction() {
	}

	public JobListStorageUnavailableAction(final String path, final ClientConfiguration configuration) {
		this.path = path;
		this.configuration = configuration;
	}

} //class
