/*
 * Emitted when the HL7 settings pass validation; it carries no data.
 */
package de.fenbetia.desktopclient.core.integration.hl7.settings.effect.validate;

import de.fenbetia.rx.models.SharedAction;

/**
 * In case we could validate the HL7 settings.
 */
public class Hl7ConfigurationFormValidationSuccessAction extends SharedAction
{
    public Hl7ConfigurationFormValidationSuccessAction()
    {
    }
}
