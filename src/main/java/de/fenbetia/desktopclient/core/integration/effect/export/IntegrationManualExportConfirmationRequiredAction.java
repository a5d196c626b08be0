/*
 * Carries a job awaiting confirmation of a manual export, holding the job as its action entity and
 * the name of the pending export file in its own mutable field.
 */
package de.fenbetia.desktopclient.core.integration.effect.export;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * A manual export was requested for a job and needs confirmation before the pending export file
 * is written.
 */
public class IntegrationManualExportConfirmationRequiredAction extends EntityAwareAction<Job> {

    /** The file the pending export concerns. */
    private String pendingExportFileName;

    /**
     * Leaves both the job and the file name unset.
     */
    public IntegrationManualExportConfirmationRequiredAction() {
    }

    /**
     * Passes the job to the superclass as the action's entity.
     */
    public IntegrationManualExportConfirmationRequiredAction(Job entity, String pendingExportFileName) {
        super(entity);
        this.pendingExportFileName = pendingExportFileName;
    }

    public String getPendingExportFileName() {
        return pendingExportFileName;
    }

    public void setPendingExportFileName(String pendingExportFileName) {
        this.pendingExportFileName = pendingExportFileName;
    }

}
