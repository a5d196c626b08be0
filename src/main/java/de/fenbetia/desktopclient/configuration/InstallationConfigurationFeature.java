/*
 * Reducer for the "installationConfiguration" slice: a loaded installation configuration sets the
 * installation id.
 */
package de.fenbetia.desktopclient.configuration;

import de.fenbetia.desktopclient.configuration.actions.InstallationConfigurationLoadedAction;
import de.fenbetia.rx.store.Feature;

import io.avaje.inject.Component;

/**
 * Registered for injection under its own class and also as a Feature.
 */
@Component
public class InstallationConfigurationFeature extends Feature<InstallationConfigurationState> {

	public InstallationConfigurationFeature() {
		super("installationConfiguration");
		// Starts from initialState, where the id is null; a loaded action copies the state through
		// toBuilder and replaces only the installation id with the one from the loaded
		// configuration.
		createReducer(InstallationConfigurationState.initialState(),
			on(InstallationConfigurationLoadedAction.class, (state, action) -> state.toBuilder()
				.installationId(action.getInstallationConfiguration().getInstallationId())
				.build())
		);
	}
}
