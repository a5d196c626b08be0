/*
 * Carries the failed validation result, including its problems, to whoever shows the settings
 * form.
 */
package de.fenbetia.desktopclient.core.integration.gdt.effect.validate;

import de.fenbetia.desktopclient.core.validation.ValidationResult;
import de.fenbetia.rx.models.SharedAction;

/**
 * In case the Gdt settings did not pass validation.
 */
public class GdtConfigurationFormValidationFailureAction extends SharedAction
{
    /**
     * Public and mutable; it stays null when the no-argument constructor is used.
     */
    public ValidationResult validationResult;

    public GdtConfigurationFormValidationFailureAction()
    {
    }
    public GdtConfigurationFormValidationFailureAction(ValidationResult validationResult)
    {
        this.validationResult = validationResult;
    }
}
