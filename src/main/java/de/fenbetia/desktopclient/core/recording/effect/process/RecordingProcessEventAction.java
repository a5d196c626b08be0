/*
 * Asks RecordingEffects to run its event through the recording processors; the no-argument
 * constructor leaves event null.
 */
package de.fenbetia.desktopclient.core.recording.effect.process;

import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;
import de.fenbetia.rx.models.SharedAction;

public class RecordingProcessEventAction extends SharedAction {
    public RecordingEvent event;

    public RecordingProcessEventAction() {
    }

    public RecordingProcessEventAction(RecordingEvent event) {
        this.event = event;
    }
}
