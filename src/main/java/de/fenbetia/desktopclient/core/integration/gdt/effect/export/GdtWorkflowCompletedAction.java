/*
 * Subclasses the integration-neutral completion action, so every instance is also an
 * IntegrationWorkflowCompletedAction. GdtExportEffects always emits it following on the triggering
 * action, and its job comes from the store or from the service result.
 */
package de.fenbetia.desktopclient.core.integration.gdt.effect.export;

import de.fenbetia.desktopclient.core.integration.effect.export.IntegrationWorkflowCompletedAction;
import de.fenbetia.desktopclient.model.job.Job;

/**
 * GDT-Specific Workflow Completion Action.
 * <p>
 * Triggered when a GDT export finished successfully, or when a measurement
 * is read from a device for a job whose GDT stage is already finished.
 */
public class GdtWorkflowCompletedAction extends IntegrationWorkflowCompletedAction {

  public GdtWorkflowCompletedAction() {
    super();
  }

  public GdtWorkflowCompletedAction(Job job) {
    super(job);
  }

}
