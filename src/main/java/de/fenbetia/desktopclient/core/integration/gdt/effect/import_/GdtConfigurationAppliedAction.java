/*
 * Carries the GDT settings that were just applied to the GDT file import service; GdtImportEffects
 * emits it only after initialisation succeeded, so listeners can react to the settings now in use.
 */
package de.fenbetia.desktopclient.core.integration.gdt.effect.import_;

import de.fenbetia.desktopclient.core.integration.gdt.GdtSettings;
import de.fenbetia.rx.models.SharedAction;

public class GdtConfigurationAppliedAction extends SharedAction
{
    /**
     * Stays null when the no-argument constructor is used and the setter is never called.
     */
    private GdtSettings gdtSettings;

    public GdtConfigurationAppliedAction()
    {
    }

    public GdtConfigurationAppliedAction(GdtSettings gdtSettings)
    {
        this.gdtSettings = gdtSettings;
    }

    public GdtSettings getGdtSettings()
    {
        return gdtSettings;
    }

    public void setGdtSettings(GdtSettings gdtSettings)
    {
        this.gdtSettings = gdtSettings;
    }
}
