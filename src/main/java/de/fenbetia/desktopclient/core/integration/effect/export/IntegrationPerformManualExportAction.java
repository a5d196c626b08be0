/*
 * Signals that the manual export for a job should now be carried out, carrying only the job as its
 * entity, unset when built without arguments.
 */
package de.fenbetia.desktopclient.core.integration.effect.export;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Triggered when a manual export for a job is to be performed.
 */
public class IntegrationPerformManualExportAction extends EntityAwareAction<Job> {

    public IntegrationPerformManualExportAction() {
    }

    public IntegrationPerformManualExportAction(Job entity) {
        super(entity);
    }

}
