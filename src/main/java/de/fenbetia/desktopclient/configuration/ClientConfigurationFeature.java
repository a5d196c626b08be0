/*
 * Reducer for the "clientConfiguration" state slice. Validation success, validation failure,
 * update success and unavailable job list storage each replace the stored configuration with the
 * one the action carries, so even a configuration that failed validation becomes the current one.
 * An approved cable instead extends the current configuration's cable ports with the approved
 * system path.
 */
package de.fenbetia.desktopclient.configuration;

import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationUpdateSuccessAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationValidationFailureAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationValidationSuccessAction;
import de.fenbetia.desktopclient.core.cable.effect.approve.CableApproveSuccessAction;
import de.fenbetia.desktopclient.job.effect.storage.JobListStorageUnavailableAction;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.store.Feature;

import io.avaje.inject.Component;

@Component
public class ClientConfigurationFeature extends Feature<ClientConfigurationState> {

	public ClientConfigurationFeature() {
		super("clientConfiguration");
		createReducer(ClientConfigurationState.initialState(),
			on(ClientConfigurationValidationSuccessAction.class, (state, action) -> state.toBuilder().config(action.getEntity()).build()),
			on(ClientConfigurationValidationFailureAction.class, (state, action) -> state.toBuilder().config(action.getEntity()).build()),
			on(CableApproveSuccessAction.class, (state, action) -> {
				ClientConfiguration config = state.getConfig();
				// A path already in the list leaves the state object as it is, so approving the
				// same cable twice neither duplicates the port nor produces a new state.
				if (!config.getIemCablePorts().contains(action.getSystemPath())) {
					// Builds a new configuration with the path added to its cable ports and places
					// it in a copy of the state.
					ClientConfiguration updated = config.with(c -> c
						.iemCablePorts(config.getIemCablePorts().plus(action.getSystemPath())));
					return state.toBuilder().config(updated).build();
				}
				return state;
			}),
			on(ClientConfigurationUpdateSuccessAction.class, (s,a) -> s.toBuilder().config(a.getEntity()).build()),
			on(JobListStorageUnavailableAction.class, (s, a) -> s.toBuilder().config(a.configuration).build())
		);

	}

}
