/*
 * Carries the job after a failed GDT export, with its GDT stage set to EXPORT_QUEUED unless it
 * already was.
 */
package de.fenbetia.desktopclient.core.integration.gdt.effect.export;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Signals a failed GDT file export.
 */
public class GdtPerformFileExportFailureAction extends EntityAwareAction<Job> {

  public GdtPerformFileExportFailureAction() {
    super();
  }

  public GdtPerformFileExportFailureAction(Job job) {
    super(job);
  }
}
