/*
 * Each subclass gets three routes under its own path segment: GET returns its settings from the
 * store, PUT validates and persists a changed configuration, and POST .../validate runs the same
 * checks without saving. PUT and validate both decode an Update, derive the prospective
 * active-integration set, build the prospective configuration through applyTo and judge it in
 * verdictOn, so the two routes reach the same verdict for the same body.
 */
package de.fenbetia.desktopclient.api.routes;

import de.fenbetia.commons.ImmutableSet;
import de.fenbetia.desktopclient.api.ApiRequest;
import de.fenbetia.desktopclient.api.ApiResponse;
import de.fenbetia.desktopclient.api.ApiRouter;
import de.fenbetia.desktopclient.api.ApiRoutes;
import de.fenbetia.desktopclient.api.BadRequestException;
import de.fenbetia.desktopclient.configuration.ClientConfigurationRepository;
import de.fenbetia.desktopclient.configuration.ClientConfigurationState;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationUpdateSuccessAction;
import de.fenbetia.desktopclient.core.integration.IntegrationDirectorySeparationValidator;
import de.fenbetia.desktopclient.core.validation.ValidationResult;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;
import de.fenbetia.rx.store.Store;

/// Settings endpoints shared across the configured integrations. Keeps the settings in sync with
/// the other integration settings and the client configuration.
abstract class IntegrationSettingsRoutes<S> implements ApiRoutes {

    private final ClientConfigurationRepository clientConfigurationRepository;
    private final IntegrationDirectorySeparationValidator directorySeparationValidator;
    private final Store store;
    private final IntegrationMode mode;
    private final String pathSegment;
    /**
     * The concrete record type the request body is decoded into; it fixes the JSON field names for
     * each integration.
     */
    private final Class<? extends Update<S>> bodyType;

    protected IntegrationSettingsRoutes(
            ClientConfigurationRepository clientConfigurationRepository,
            IntegrationDirectorySeparationValidator directorySeparationValidator,
            Store store,
            IntegrationMode mode,
            String pathSegment,
            Class<? extends Update<S>> bodyType) {
        this.clientConfigurationRepository = clientConfigurationRepository;
        this.directorySeparationValidator = directorySeparationValidator;
        this.store = store;
        this.mode = mode;
        this.pathSegment = pathSegment;
        this.bodyType = bodyType;
    }

    /**
     * A null active() keeps the current activation; a null settings() is rejected by both PUT and
     * validate.
     */
    interface Update<S> {
        Boolean active();

        S settings();
    }

    protected abstract S settingsOf(ClientConfiguration configuration);

    protected abstract ClientConfiguration applyTo(ClientConfiguration configuration, ImmutableSet<IntegrationMode> activeIntegrations, S settings);

    protected abstract ValidationResult validate(S settings);

    @Override
    public final void register(ApiRouter router) {
        // Reads the current in-memory state, not the repository.
        router.addRoute("GET", "/api/configuration/" + pathSegment, request ->
                ApiResponse.ok(settingsOf(currentConfiguration())));

        router.addRoute("PUT", "/api/configuration/" + pathSegment, this::save);
        router.addRoute("POST", "/api/configuration/" + pathSegment + "/validate", this::validateOnly);
    }

    /**
     * Persists to the repository before dispatching to the store; if update throws, the store
     * keeps the old configuration and the exception leaves the handler.
     */
    private ApiResponse save(ApiRequest request) throws Exception {
        Update<S> update = request.bodyAs(bodyType);
        if (update.settings() == null) {
            return ApiResponse.badRequest("Missing settings in request body");
        }
        ClientConfiguration configuration = currentConfiguration();
        // Derived from the stored set, so a request about one integration leaves the activation of
        // the others as it is.
        ImmutableSet<IntegrationMode> activeIntegrations = prospectiveIntegrations(update.active(), configuration);
        ClientConfiguration updated = applyTo(configuration, activeIntegrations, update.settings());
        ValidationResult verdict = verdictOn(activeIntegrations, update.settings(), updated);
        if (!verdict.isValid()) {
            return ApiResponse.unprocessableEntity(verdict);
        }
        clientConfigurationRepository.update(updated);
        store.dispatch(new ClientConfigurationUpdateSuccessAction(updated));
        return ApiResponse.ok(updated);
    }

    private ApiResponse validateOnly(ApiRequest request) throws BadRequestException {
        Update<S> update = request.bodyAs(bodyType);
        if (update.settings() == null) {
            return ApiResponse.badRequest("Missing settings in request body");
        }
        ClientConfiguration configuration = currentConfiguration();
        ImmutableSet<IntegrationMode> activeIntegrations = prospectiveIntegrations(update.active(), configuration);
        // Same derivation as save, but the prospective configuration is only judged and never
        // stored.
        ValidationResult result = verdictOn(activeIntegrations, update.settings(), applyTo(configuration, activeIntegrations, update.settings()));
        return result.isValid() ? ApiResponse.ok(result) : ApiResponse.unprocessableEntity(result);
    }

    private ClientConfiguration currentConfiguration() {
        return store.getValue(ClientConfigurationState.class).getConfig();
    }

    /**
     * Per-integration checks run only when this mode would be active, while the directory
     * separation check always runs, given the prospective active set and both the GDT and HL7
     * settings of the prospective configuration.
     */
    private ValidationResult verdictOn(ImmutableSet<IntegrationMode> activeIntegrations, S settings, ClientConfiguration prospective) {
        ValidationResult local = activeIntegrations.contains(mode)
                ? validate(settings)
                : ValidationResult.builder().build();
        ValidationResult separation = directorySeparationValidator.validate(activeIntegrations, prospective.getGdtSettings(), prospective.getHl7Settings());
        // Merges the local problems first, then the separation problems, into a fresh result.
        return ValidationResult.builder().problems(local.getProblems().plus(separation.getProblems())).build();
    }

    /**
     * Example with mode HL7: for stored {GDT}, true gives {GDT, HL7} and null gives {GDT}; for
     * stored {GDT, HL7}, false gives {GDT}.
     */
    private ImmutableSet<IntegrationMode> prospectiveIntegrations(Boolean active, ClientConfiguration configuration) {
        if (active == null) {
            return configuration.getActiveIntegrations();
        }
        return active
                ? configuration.getActiveIntegrations().plus(mode)
                : configuration.getActiveIntegrations().minus(mode);
    }
}
