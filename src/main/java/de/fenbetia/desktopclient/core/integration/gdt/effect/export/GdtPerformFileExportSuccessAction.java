/*
 * Carries the job returned by the GDT service after export, and is emitted just before the
 * matching workflow-completed action.
 */
package de.fenbetia.desktopclient.core.integration.gdt.effect.export;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Signals a successful GDT file export.
 */
public class GdtPerformFileExportSuccessAction extends EntityAwareAction<Job> {

  public GdtPerformFileExportSuccessAction() {
    super();
  }

  public GdtPerformFileExportSuccessAction(Job job) {
    super(job);
  }
}
