/*
 * Binds the shared integration-settings endpoints to the GDT integration. The base class supplies
 * the routes under /api/configuration/gdt-settings, and this subclass tells it where GDT settings
 * live in a ClientConfiguration, how to write them back and how to validate them.
 */
package de.fenbetia.desktopclient.api.routes;

import de.fenbetia.commons.ImmutableSet;
import de.fenbetia.desktopclient.configuration.ClientConfigurationRepository;
import de.fenbetia.desktopclient.core.integration.IntegrationDirectorySeparationValidator;
import de.fenbetia.desktopclient.core.integration.gdt.GdtSettings;
import de.fenbetia.desktopclient.core.integration.gdt.effect.validate.GdtConfigurationValidator;
import de.fenbetia.desktopclient.core.validation.ValidationResult;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;

@Component
public class GdtSettingsRoutes extends IntegrationSettingsRoutes<GdtSettings> {

    private final GdtConfigurationValidator gdtConfigurationValidator;

    public GdtSettingsRoutes(
            GdtConfigurationValidator gdtConfigurationValidator,
            IntegrationDirectorySeparationValidator directorySeparationValidator,
            ClientConfigurationRepository clientConfigurationRepository,
            Store store) {
        // IntegrationMode.GDT is the mode switched on or off in the active set, and it decides
        // whether validate runs.
        super(clientConfigurationRepository, directorySeparationValidator, store, IntegrationMode.GDT, "gdt-settings", GdtSettingsUpdate.class);
        this.gdtConfigurationValidator = gdtConfigurationValidator;
    }

    /**
     * Request body shape: gdtActive may be null to leave activation unchanged, and a null
     * gdtSettings gets a bad request from the base class.
     */
    private record GdtSettingsUpdate(Boolean gdtActive, GdtSettings gdtSettings)
            implements Update<GdtSettings> {

        @Override
        public Boolean active() {
            return gdtActive;
        }

        @Override
        public GdtSettings settings() {
            return gdtSettings;
        }
    }

    @Override
    protected GdtSettings settingsOf(ClientConfiguration configuration) {
        return configuration.getGdtSettings();
    }

    @Override
    protected ClientConfiguration applyTo(
            ClientConfiguration configuration, ImmutableSet<IntegrationMode> activeIntegrations, GdtSettings settings) {
        // Replaces both the active-integration set and the GDT settings in one derived copy, so
        // validation sees them together.
        return configuration.with(c -> c.activeIntegrations(activeIntegrations).gdtSettings(settings));
    }

    @Override
    protected ValidationResult validate(GdtSettings settings) {
        return gdtConfigurationValidator.validate(settings);
    }

}
