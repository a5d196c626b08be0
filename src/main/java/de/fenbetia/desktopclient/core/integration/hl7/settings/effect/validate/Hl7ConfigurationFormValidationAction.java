/*
 * Asks Hl7ConfigurationValidationEffects to validate the carried HL7 settings; dispatched at
 * startup when HL7 is active.
 */
package de.fenbetia.desktopclient.core.integration.hl7.settings.effect.validate;

import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Settings;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Trigger Hl7Configuration (HL7 settings) Validation Side-Effect.
 */
public class Hl7ConfigurationFormValidationAction extends EntityAwareAction<Hl7Settings>
{
    public Hl7ConfigurationFormValidationAction()
    {
    }

    public Hl7ConfigurationFormValidationAction(Hl7Settings hl7Settings)
    {
        super(hl7Settings);
    }
}
