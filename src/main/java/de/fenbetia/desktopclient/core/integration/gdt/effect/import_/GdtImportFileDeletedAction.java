/*
 * Reports that the import file behind the carried job was deleted after the job was persisted;
 * only the delete effect in GdtImportEffects emits it.
 */
package de.fenbetia.desktopclient.core.integration.gdt.effect.import_;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

public class GdtImportFileDeletedAction extends EntityAwareAction<Job>
{
    public GdtImportFileDeletedAction()
    {
    }

    public GdtImportFileDeletedAction(Job entity)
    {
        super(entity);
    }
}
