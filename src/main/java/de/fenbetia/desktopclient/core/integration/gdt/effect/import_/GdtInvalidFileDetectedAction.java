/*
 * Reports a GDT import file that could not be read, parsed or validated, with a message saying
 * why. When the file was read, the integration carries it with its recorded problems; when it
 * could not be read at all, only its path is known.
 */
package de.fenbetia.desktopclient.core.integration.gdt.effect.import_;

import de.fenbetia.desktopclient.core.integration.gdt.GdtIntegration;
import de.fenbetia.rx.models.SharedAction;

public class GdtInvalidFileDetectedAction extends SharedAction
{
    /**
     * Null when the file could not be read.
     */
    private GdtIntegration gdt;
    /**
     * Set only when the file could not be read.
     */
    private String path;
    private String message;

    public GdtInvalidFileDetectedAction()
    {
    }

    public GdtInvalidFileDetectedAction(GdtIntegration gdt, String message)
    {
        this.gdt = gdt;
        this.message = message;
    }

    public GdtInvalidFileDetectedAction(String path, String message)
    {
        this.path = path;
        this.message = message;
    }

    public GdtIntegration getGdt()
    {
        return gdt;
    }

    public void setGdt(GdtIntegration gdt)
    {
        this.gdt = gdt;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }
}
