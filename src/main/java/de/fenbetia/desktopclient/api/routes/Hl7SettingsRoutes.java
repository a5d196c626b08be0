/*
 * Binds the shared integration-settings endpoints to the HL7 integration. The base class supplies
 * the routes under /api/configuration/hl7-settings, and this subclass supplies the reading of HL7
 * settings from a ClientConfiguration, the writing back of new ones and their validation.
 */
package de.fenbetia.desktopclient.api.routes;

import de.fenbetia.commons.ImmutableSet;
import de.fenbetia.desktopclient.configuration.ClientConfigurationRepository;
import de.fenbetia.desktopclient.core.integration.IntegrationDirectorySeparationValidator;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7ConfigurationValidator;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Settings;
import de.fenbetia.desktopclient.core.validation.ValidationResult;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;

@Component
public class Hl7SettingsRoutes extends IntegrationSettingsRoutes<Hl7Settings> {

    private final Hl7ConfigurationValidator hl7ConfigurationValidator;

    public Hl7SettingsRoutes(
            Hl7ConfigurationValidator hl7ConfigurationValidator,
            IntegrationDirectorySeparationValidator directorySeparationValidator,
            ClientConfigurationRepository clientConfigurationRepository,
            Store store) {
        // IntegrationMode.HL7 is the mode added to or removed from the active set, and validate
        // runs only while it is in the set.
        super(clientConfigurationRepository, directorySeparationValidator, store, IntegrationMode.HL7, "hl7-settings", Hl7SettingsUpdate.class);
        this.hl7ConfigurationValidator = hl7ConfigurationValidator;
    }

    /**
     * The JSON fields are hl7Active and hl7Settings; a null hl7Active keeps the current
     * activation, and null settings are refused.
     */
    private record Hl7SettingsUpdate(Boolean hl7Active, Hl7Settings hl7Settings)
            implements Update<Hl7Settings> {

        @Override
        public Boolean active() {
            return hl7Active;
        }

        @Override
        public Hl7Settings settings() {
            return hl7Settings;
        }
    }

    @Override
    protected Hl7Settings settingsOf(ClientConfiguration configuration) {
        return configuration.getHl7Settings();
    }

    @Override
    protected ClientConfiguration applyTo(
            ClientConfiguration configuration, ImmutableSet<IntegrationMode> activeIntegrations, Hl7Settings settings) {
        // Builds one copy carrying both the new active set and the HL7 settings, so the separation
        // check judges the combined state.
        return configuration.with(c -> c.activeIntegrations(activeIntegrations).hl7Settings(settings));
    }

    @Override
    protected ValidationResult validate(Hl7Settings settings) {
        return hl7ConfigurationValidator.validate(settings);
    }

}
