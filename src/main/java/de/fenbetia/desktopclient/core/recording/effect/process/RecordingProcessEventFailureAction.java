/*
 * RecordingEffects emits this with the triggering event when any processor threw; the no-argument
 * constructor leaves event null.
 */
package de.fenbetia.desktopclient.core.recording.effect.process;

import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;
import de.fenbetia.rx.models.SharedAction;

public class RecordingProcessEventFailureAction extends SharedAction {
    public RecordingEvent event;

    public RecordingProcessEventFailureAction() {
    }

    public RecordingProcessEventFailureAction(RecordingEvent event) {
        this.event = event;
    }
}
