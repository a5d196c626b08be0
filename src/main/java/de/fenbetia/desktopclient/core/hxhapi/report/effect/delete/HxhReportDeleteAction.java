/*
 * An entity-aware action tied to a Job that also carries a blob file reference. The job goes to
 * the superclass as the entity. With the no-argument constructor the reference stays null.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.delete;

import de.fenbetia.depositbox.BlobFileReference;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

public class HxhReportDeleteAction extends EntityAwareAction<Job> {
    /**
     * Public and mutable, so callers may read it directly or through getBlobFileReference.
     */
    public BlobFileReference blobFileReference;

    public HxhReportDeleteAction() {
        super();
    }

    public HxhReportDeleteAction(Job job, BlobFileReference blobFileReference) {
        super(job);
        this.blobFileReference = blobFileReference;
    }

    public BlobFileReference getBlobFileReference() {
        return blobFileReference;
    }
}
