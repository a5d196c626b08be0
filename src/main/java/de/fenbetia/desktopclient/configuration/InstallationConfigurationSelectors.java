/*
 * Static selectors over InstallationConfigurationState.
 */
package de.fenbetia.desktopclient.configuration;

import de.fenbetia.rx.state.Selectors;
import de.fenbetia.rx.state.TypedSelector;

public final class InstallationConfigurationSelectors {

	/**
	 * Private, so the class holds only static selectors and is never instantiated.
	 */
	private InstallationConfigurationSelectors() {}

	/**
	 * Maps InstallationConfigurationState to its installation id through the getter.
	 */
	public static final TypedSelector<InstallationConfigurationState, String> selectInstallationId =
		Selectors.createSelector(InstallationConfigurationState.class, InstallationConfigurationState::getInstallationId);
}
