/*
 * Asks GdtConfigurationValidationEffects to validate the carried GDT settings; it is also
 * dispatched when GDT service initialisation fails.
 */
package de.fenbetia.desktopclient.core.integration.gdt.effect.validate;

import de.fenbetia.desktopclient.core.integration.gdt.GdtSettings;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Trigger GdtConfiguration (Gdt settings) Validation Side-Effect.
 */
public class GdtConfigurationFormValidationAction extends EntityAwareAction<GdtSettings>
{
    public GdtConfigurationFormValidationAction()
    {
    }

    public GdtConfigurationFormValidationAction(GdtSettings gdtSettings)
    {
        super(gdtSettings);
    }
}
