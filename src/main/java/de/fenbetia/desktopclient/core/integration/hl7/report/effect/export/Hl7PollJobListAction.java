/*
 * One tick of the HL7 export poll timer; Hl7ExportEffects answers it by sending the oldest job
 * queued for HL7 export, not already in flight, to the perform step.
 */
package de.fenbetia.desktopclient.core.integration.hl7.report.effect.export;

import de.fenbetia.rx.models.Action;

public class Hl7PollJobListAction extends Action {

    /**
     * Counter of the interval that emitted this tick, starting at 0 after each timer restart.
     */
    private final long tick;

    public Hl7PollJobListAction(Long tick) {
        this.tick = tick;
    }

    public long getTick() {
        return tick;
    }
}
