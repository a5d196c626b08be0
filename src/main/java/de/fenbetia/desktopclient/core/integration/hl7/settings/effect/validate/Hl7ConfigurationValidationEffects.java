/*
 * Answers each Hl7ConfigurationFormValidationAction with a success or failure action, based on
 * Hl7ConfigurationValidator.
 */
package de.fenbetia.desktopclient.core.integration.hl7.settings.effect.validate;

import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7ConfigurationValidator;
import de.fenbetia.desktopclient.core.validation.ValidationResult;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Side effects for HL7 configuration validation.
 */
@Component
public class Hl7ConfigurationValidationEffects extends EffectCreator
{

    private static final Logger LOGGER = LoggerFactory.getLogger(Hl7ConfigurationValidationEffects.class);
    private final Hl7ConfigurationValidator hl7ConfigurationValidator;

    /**
     * The generated injection builder creates it and schedules setup as post-construct.
     */
    public Hl7ConfigurationValidationEffects(Store store, Hl7ConfigurationValidator hl7ConfigurationValidator) {
        super(store);
        this.hl7ConfigurationValidator = hl7ConfigurationValidator;
    }

    /**
     * setup only registers the effect, and validation happens later, once for each request action.
     */
    @PostConstruct
    @Override
    public void setup() {
        LOGGER.debug("setup hl7 validation effects");
        // One result action for every validation request.
        createEffect("Validate HL7 data", () -> actions$.ofType(Hl7ConfigurationFormValidationAction.class)
                .map(action -> {
                    LOGGER.debug("Validating HL7 configuration.");
                    // The carried settings are validated synchronously on the thread that emitted
                    // the action, since no scheduler is applied to this stream.
                    ValidationResult validationResult = hl7ConfigurationValidator.validate(action.getEntity());
                    // An invalid result travels whole in the failure action, so every recorded
                    // problem reaches the receiver, while a valid one becomes a success that
                    // carries no data; both are linked to the request by followingOn.
                    if (!validationResult.isValid()) {
                        return new Hl7ConfigurationFormValidationFailureAction(validationResult).followingOn(action);
                    }
                    return new Hl7ConfigurationFormValidationSuccessAction().followingOn(action);
                }));
    }
}
