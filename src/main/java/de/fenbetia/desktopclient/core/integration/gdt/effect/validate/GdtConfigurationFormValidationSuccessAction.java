/*
 * Emitted when the GDT settings pass validation; it carries no data.
 */
package de.fenbetia.desktopclient.core.integration.gdt.effect.validate;

import de.fenbetia.rx.models.SharedAction;

/**
 * In case we could validate the Gdt settings.
 */
public class GdtConfigurationFormValidationSuccessAction extends SharedAction
{
    public GdtConfigurationFormValidationSuccessAction()
    {
    }
}
