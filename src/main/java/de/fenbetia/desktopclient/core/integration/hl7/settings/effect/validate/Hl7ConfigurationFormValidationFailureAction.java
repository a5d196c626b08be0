/*
 * Carries the failed validation result, including its problems, to whoever shows the settings
 * form.
 */
package de.fenbetia.desktopclient.core.integration.hl7.settings.effect.validate;

import de.fenbetia.desktopclient.core.validation.ValidationResult;
import de.fenbetia.rx.models.SharedAction;

/**
 * In case the HL7 settings did not pass validation.
 */
public class Hl7ConfigurationFormValidationFailureAction extends SharedAction
{
    /**
     * Public and mutable; it stays null when the no-argument constructor is used.
     */
    public ValidationResult validationResult;

    public Hl7ConfigurationFormValidationFailureAction()
    {
    }

    public Hl7ConfigurationFormValidationFailureAction(ValidationResult validationResult)
    {
        this.validationResult = validationResult;
    }
}
