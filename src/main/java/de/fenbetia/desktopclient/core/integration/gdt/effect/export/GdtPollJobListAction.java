/*
 * One tick of the GDT export poll timer; GdtExportEffects answers it by sending the oldest job
 * queued for GDT export to the perform step.
 */
package de.fenbetia.desktopclient.core.integration.gdt.effect.export;

import de.fenbetia.rx.models.Action;

public class GdtPollJobListAction extends Action {

  /**
   * @param tick counter of the interval that emitted this tick; the tick carries nothing else
   */
  public GdtPollJobListAction(Long tick) {
  }
}
