/*
 * Serves the client configuration over HTTP with three routes: a read from the store's current
 * state, a guarded write and a dry-run validation. Writes and validation both go through the
 * change service, limited to WRITABLE_FIELDS, and a successful write is pushed into the store so
 * later reads see it.
 */
package de.fenbetia.desktopclient.api.routes;

import de.fenbetia.depositbox.DirtyWriteException;
import de.fenbetia.desktopclient.api.ApiResponse;
import de.fenbetia.desktopclient.api.ApiRouter;
import de.fenbetia.desktopclient.api.ApiRoutes;
import de.fenbetia.desktopclient.api.ConflictException;
import de.fenbetia.desktopclient.configuration.ClientConfigurationChangeService;
import de.fenbetia.desktopclient.configuration.ClientConfigurationChangeService.ApplyResult;
import de.fenbetia.desktopclient.configuration.ClientConfigurationState;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationUpdateSuccessAction;
import de.fenbetia.desktopclient.core.validation.ValidationResult;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;

import java.util.Set;

@Component
public class ClientConfigurationRoutes implements ApiRoutes {

    /**
     * Only these fields may be changed through this API; the change service receives this set on
     * both write and validate.
     */
    private static final Set<String> WRITABLE_FIELDS = Set.of(
            "jobDataPath", "reportExportPath", "language");
    private final ClientConfigurationChangeService changeService;
    private final Store store;

    public ClientConfigurationRoutes(ClientConfigurationChangeService changeService, Store store) {
        this.changeService = changeService;
        this.store = store;
    }

    /**
     * PUT expects the configuration wrapped under a configuration key, while the validate route
     * reads it unwrapped.
     */
    private record ClientConfigurationUpdate(ClientConfiguration configuration) {
    }

    @Override
    public void register(ApiRouter router) {
        router.addRoute("GET", "/api/configuration", request -> {
            ClientConfigurationState state = store.getValue(ClientConfigurationState.class);
            return ApiResponse.ok(state.getConfig());
        });

        router.addRoute("PUT", "/api/configuration", request -> {
            ClientConfigurationUpdate update = request.bodyAs(ClientConfigurationUpdate.class);
            if (update.configuration() == null) {
                return ApiResponse.badRequest("Missing configuration in request body");
            }

            ApplyResult result;
            // A DirtyWriteException from apply becomes a ConflictException with code
            // CONFIGURATION_CHANGED_MEANWHILE, and the store is left untouched.
            try {
                result = changeService.apply(update.configuration(), WRITABLE_FIELDS);
            } catch (DirtyWriteException e) {
                throw new ConflictException("CONFIGURATION_CHANGED_MEANWHILE", e);
            }
            return switch (result) {
                // Rejected problems go back as an unprocessable-entity response, and nothing is
                // dispatched.
                case ApplyResult.Rejected rejected -> ApiResponse.unprocessableEntity(rejected.problems());
                case ApplyResult.Written written -> {
                    // Dispatches only after the write succeeded, so the store holds the
                    // configuration exactly as it was written.
                    store.dispatch(new ClientConfigurationUpdateSuccessAction(written.configuration()));
                    yield ApiResponse.ok(written.configuration());
                }
            };
        });

        router.addRoute("POST", "/api/configuration/validate", request -> {
            ClientConfiguration configuration = request.bodyAs(ClientConfiguration.class);
            // Nothing is written here; the verdict itself is the response body, sent either as ok
            // or as unprocessable entity.
            ValidationResult verdict = changeService.verdictOn(configuration, WRITABLE_FIELDS);
            return verdict.isValid() ? ApiResponse.ok(verdict) : ApiResponse.unprocessableEntity(verdict);
        });
    }
}
