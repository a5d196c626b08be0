/*
 * Signals that a watched GDT import file was read and passed validity checks;
 * GdtImportEffects.handle dispatches it, and the import effect then turns it into job creation or
 * an invalid-file action.
 */
package de.fenbetia.desktopclient.core.integration.gdt.effect.import_;

import de.fenbetia.desktopclient.core.integration.gdt.GdtIntegration;
import de.fenbetia.rx.models.SharedAction;

public class GdtFileImportAction extends SharedAction
{
    /**
     * Holds the integration whose import file is to be imported; it is null after the no-argument
     * constructor until the setter runs.
     */
    private GdtIntegration gdt;

    public GdtFileImportAction()
    {
    }

    public GdtFileImportAction(GdtIntegration gdt)
    {
        this.gdt = gdt;
    }

    public GdtIntegration getGdt()
    {
        return gdt;
    }

    public void setGdt(GdtIntegration gdt)
    {
        this.gdt = gdt;
    }
}
