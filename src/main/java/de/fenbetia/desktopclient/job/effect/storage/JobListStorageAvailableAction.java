/*
 * Reports usable job-list storage. It carries the checked path, which may be empty, and, through
 * its entity-aware base, the configuration that path came from.
 */
package de.fenbetia.desktopclient.job.effect.storage;

import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.models.EntityAwareAction;

/** Dispatched when the job-list storage is OR becomes available. */
public class JobListStorageAvailableAction extends EntityAwareAction<ClientConfiguration> {

	public String path;


	public JobListStorageAvailableAction() {
	}

	public JobListStorageAvailableAction(final String path, final ClientConfiguration configuration) {
		super(configuration);
		this.path = path;
	}

} //class
