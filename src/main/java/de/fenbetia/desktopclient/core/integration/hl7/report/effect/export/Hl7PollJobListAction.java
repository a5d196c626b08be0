/*
 * One tick of the HL7 export poll timer; Hl7ExportEffects answers it by sending the oldest job
 * queued for HL7 export, not already in flight, to the perform step.
 */
package de.fenbetia.desktopclient.core.integration.hl7.report.effect.export;

import de.fenbetia.rx.models.Action;

public class Hl7PollJobListAction extends Action {

    /**
     * @param tick counter of the interval that emitted this tick; the tick carries nothing else
     */
    public Hl7PollJobListAction(Long tick) {
    }
}
