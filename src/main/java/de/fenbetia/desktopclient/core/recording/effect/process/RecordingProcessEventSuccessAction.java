/*
 * RecordingEffects emits this with the triggering event once every processor returned normally,
 * including when none are registered.
 */
package de.fenbetia.desktopclient.core.recording.effect.process;

import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;
import de.fenbetia.rx.models.SharedAction;

public class RecordingProcessEventSuccessAction extends SharedAction {
    public RecordingEvent event;

    public RecordingProcessEventSuccessAction() {
    }

    public RecordingProcessEventSuccessAction(RecordingEvent event) {
        this.event = event;
    }
}
