/*
 * Callback contract for components that consume recording events one at a time.
 */
package de.fenbetia.desktopclient.core.recording.processors;

import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;

public interface IRecordingEventProcessor {
    void process(RecordingEvent event);
}
