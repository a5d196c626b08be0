/*
 * Answers every client configuration validation request with exactly one success or failure
 * action. The single effect registered in setup maps each validation action synchronously through
 * the validator's full validate check, the broader counterpart to the flow-path check used when
 * the form is opened. A failure action carries both the checked entity and the ValidationResult. A
 * success action carries neither. Both outcomes are chained to their request via followingOn,
 * which is the only link between a success and the entity it refers to.
 */
package de.fenbetia.desktopclient.configuration.effects;

import de.fenbetia.desktopclient.configuration.ClientConfigurationValidator;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationFormValidationAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationFormValidationFailureAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationFormValidationSuccessAction;
import de.fenbetia.desktopclient.core.validation.ValidationResult;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Effect-Component für die Validierung der Client-Konfigurationsdaten.
 * <p>
 * Dieses rx-Effect bearbeitet die Validierungsanforderungen und führt die Validierung durch.
 * Bei erfolgreichen und nicht erfolgreichen Validierungen werden entsprechende Erfolgs- und
 * Fehleraktionen ausgelöst.
 *
 */
@Component
public class ClientConfigurationValidationEffects extends EffectCreator {


    // ========================================================================
    // Constants
    // ========================================================================
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientConfigurationValidationEffects.class);

    // ========================================================================
    // Properties
    // ========================================================================
    private final ClientConfigurationValidator clientConfigurationValidator;

    // ==========================================================================
    // Constructors
    // ==========================================================================
    /**
     * Erstellt einen neuen Effect-Constructor für die Validierung mit dem Haupt-Store und dem
     * Client-Konfigurationsvalidator.
     *
     * @param store der Haupt-Store der Anwendung
     * @param clientConfigurationValidator Validator für Client-Konfigurationen
     */
    public ClientConfigurationValidationEffects(
            Store store,
            ClientConfigurationValidator clientConfigurationValidator
    ) {
        super(store);
        this.clientConfigurationValidator = clientConfigurationValidator;
    }

    // ==========================================================================
    // Extended Methods
    // ==========================================================================
    /**
     * Richtet den Effect für die Validierungsanforderungen ein.
     * <p>
     * Der Effect überwacht die {@link ClientConfigurationFormValidationAction} und führt die
     * Validierung durch. Bei einem Fehler wird eine {@link ClientConfigurationFormValidationFailureAction}
     * ausgelöst, bei Erfolg eine {@link ClientConfigurationFormValidationSuccessAction}.
     */
    @Override
    @PostConstruct
    public void setup() {
        // Logged once when setup runs at construction time, not once per validation.
        LOGGER.debug("setup validation effects");
        // map runs the validation synchronously on the thread that emits the action; an exception
        // thrown by validate is not turned into a failure action here but travels into the stream
        // as an error.
        createEffect("Validate data", () -> actions$.ofType(ClientConfigurationFormValidationAction.class)
                .map(action -> {
                    LOGGER.debug("Validating client configuration.");
                    // The entity is read from the action itself, not from the store, so unsaved
                    // form input is what gets validated.
                    ValidationResult validationResult = clientConfigurationValidator.validate(action.getEntity());

                    // Any invalid result, whatever its messages, yields the failure action with
                    // the same entity instance and the complete result object.
                    if (!validationResult.isValid()) {
                        return new ClientConfigurationFormValidationFailureAction(action.getEntity(), validationResult)
                                .followingOn(action);
                    }
                    // The success action has no payload; only the followingOn link ties it back to
                    // the validated request.
                    return new ClientConfigurationFormValidationSuccessAction().followingOn(action);
                }));
    }
}
