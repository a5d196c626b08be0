/*
 * Answers each GdtConfigurationFormValidationAction with a success or failure action, based on
 * GdtConfigurationValidator.
 */
package de.fenbetia.desktopclient.core.integration.gdt.effect.validate;

import de.fenbetia.desktopclient.core.validation.ValidationResult;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Side effects for Gdt configuration validation.
 */
@Component
public class GdtConfigurationValidationEffects extends EffectCreator
{

    private static final Logger LOGGER = LoggerFactory.getLogger(GdtConfigurationValidationEffects.class);
    private final GdtConfigurationValidator gdtConfigurationValidator;

    public GdtConfigurationValidationEffects(Store store, GdtConfigurationValidator gdtConfigurationValidator) {
        super(store);
        this.gdtConfigurationValidator = gdtConfigurationValidator;
    }

    @PostConstruct
    @Override
    public void setup() {
        LOGGER.debug("setup gdt validation effects");
        createEffect("Validate GDT data", () -> {
            // map, not flatMap, makes exactly one result action for every validation request, so a
            // request is never left without a reply.
            return actions$.ofType(GdtConfigurationFormValidationAction.class)
                    .map(action -> {
                        LOGGER.debug("Validating GDT configuration.");
                        ValidationResult validationResult = gdtConfigurationValidator.validate(action.getEntity());
                        // Failure is chosen when the combined result is not valid; its problems
                        // travel inside the failure action.
                        if (!validationResult.isValid()) {
                            return new GdtConfigurationFormValidationFailureAction(validationResult).followingOn(action);
                        }
                        return new GdtConfigurationFormValidationSuccessAction().followingOn(action);
                    });
        });
    }
}
