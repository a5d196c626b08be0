/*
 * One tick of the GDT export poll timer; GdtExportEffects answers it by sending the oldest job
 * queued for GDT export to the perform step.
 */
package de.fenbetia.desktopclient.core.integration.gdt.effect.export;

import de.fenbetia.rx.models.Action;

public class GdtPollJobListAction extends Action {

  /**
   * Counter of the interval that emitted this tick, starting at 0 after each timer restart.
   */
  private final long tick;

  public GdtPollJobListAction(Long tick) {
    this.tick = tick;
  }

  public long getTick() {
    return tick;
  }
}
