/*
 * Marks that a manual export was asked for a job; it holds nothing beyond the job passed as its
 * entity, and the no-argument constructor leaves that unset.
 */
package de.fenbetia.desktopclient.core.integration.effect.export;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Triggered when a manual export was requested for a job.
 */
public class IntegrationManualExportRequestedAction extends EntityAwareAction<Job> {

    public IntegrationManualExportRequestedAction() {
    }

    public IntegrationManualExportRequestedAction(Job entity) {
        super(entity);
    }

}
