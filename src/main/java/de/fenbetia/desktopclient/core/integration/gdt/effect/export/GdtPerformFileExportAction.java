/*
 * Requests writing the GDT export file for the carried job. The manual flag marks an export the
 * user asked for; only then may a pending sequential export file be discarded.
 */
package de.fenbetia.desktopclient.core.integration.gdt.effect.export;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Triggers a GDT file export.
 */
public class GdtPerformFileExportAction extends EntityAwareAction<Job> {

  private boolean manual;

  public GdtPerformFileExportAction() {
  }

  public GdtPerformFileExportAction(Job job) {
    super(job);
  }

  public GdtPerformFileExportAction(Job job, boolean manual) {
    super(job);
    this.manual = manual;
  }

  public boolean isManual() {
    return manual;
  }

  public void setManual(boolean manual) {
    this.manual = manual;
  }
}
