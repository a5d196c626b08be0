/*
 * Sent by the web page to change the client configuration: a requested configuration together
 * with the names of the fields to take over from it. ClientConfigurationChangeService merges only
 * those fields into the persisted configuration.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.models.EntityAwareAction;

import java.util.Set;

public class ClientConfigurationChangeAction extends EntityAwareAction<ClientConfiguration> {

	private Set<String> fields = Set.of();

	public ClientConfigurationChangeAction() {
	}

	public ClientConfigurationChangeAction(ClientConfiguration requested, Set<String> fields) {
		super(requested);
		this.fields = Set.copyOf(fields);
	}

	public Set<String> getFields() {
		return fields;
	}
}
