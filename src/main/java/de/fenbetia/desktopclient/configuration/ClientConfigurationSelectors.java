/*
 * Static selectors over ClientConfigurationState. The first two select the whole state and its
 * configuration; every other selector is built on selectConfig and reads one property of the
 * configuration, so they all follow whatever configuration the state currently holds. The class
 * only holds these constants.
 */
package de.fenbetia.desktopclient.configuration;

import de.fenbetia.commons.ImmutableSet;
import de.fenbetia.desktopclient.core.integration.gdt.GdtSettings;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Settings;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;
import de.fenbetia.rx.state.Selectors;
import de.fenbetia.rx.state.TypedSelector;

public final class ClientConfigurationSelectors {
	/**
	 * Private constructor so the class cannot be instantiated.
	 */
	private ClientConfigurationSelectors() {}

	public static final TypedSelector<ClientConfigurationState, ClientConfigurationState> selectState = Selectors.createSelector(ClientConfigurationState.class, s -> s);
	public static final TypedSelector<ClientConfigurationState, ClientConfiguration> selectConfig = Selectors.createSelector(ClientConfigurationState.class, ClientConfigurationState::getConfig);
	/**
	 * Derived from selectConfig rather than from the state type, so it reads the settings of the
	 * current configuration.
	 */
	public static final TypedSelector<ClientConfigurationState, GdtSettings> selectGdtSettings = Selectors.createSelector(selectConfig, ClientConfiguration::getGdtSettings);
	public static final TypedSelector<ClientConfigurationState, Hl7Settings> selectHl7Settings = Selectors.createSelector(selectConfig, ClientConfiguration::getHl7Settings);
	public static final TypedSelector<ClientConfigurationState, String> selectLanguage = Selectors.createSelector(selectConfig, ClientConfiguration::getLanguage);
	public static final TypedSelector<ClientConfigurationState, String> selectJobDataPath = Selectors.createSelector(selectConfig, ClientConfiguration::getJobDataPath);
	public static final TypedSelector<ClientConfigurationState, ImmutableSet<IntegrationMode>> selectActiveIntegrations = Selectors.createSelector(selectConfig, ClientConfiguration::getActiveIntegrations);

}
