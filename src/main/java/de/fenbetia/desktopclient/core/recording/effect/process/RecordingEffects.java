/*
 * Each RecordingProcessEventAction on the action stream has its event run through every injected
 * processor and is answered with exactly one success or failure action carrying the same event.
 */
package de.fenbetia.desktopclient.core.recording.effect.process;

import de.fenbetia.desktopclient.core.recording.processors.IRecordingEventProcessor;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;

import java.util.List;

@Component
public class RecordingEffects extends EffectCreator {
    private final List<IRecordingEventProcessor> processors;

    public RecordingEffects(Store store, List<IRecordingEventProcessor> processors) {
        super(store);
        this.processors = processors;
    }

    /**
     * Runs once after injection, registering the effect with the store's action stream.
     */
    @PostConstruct
    @Override
    public void setup() {
        createEffect("Recording Event Processing", () ->
            actions$
                .ofType(RecordingProcessEventAction.class)
                .map(action -> {
                    try {
                        // Processors run in list order, and the first exception skips the rest
                        // while earlier side effects remain; with an empty list this step does
                        // nothing and the event always succeeds.
                        processors.stream().forEach(processor -> processor.process(action.event));
                    } catch (Exception e) {
                        return new RecordingProcessEventFailureAction(action.event).followingOn(action);
                    }

                    return new RecordingProcessEventSuccessAction(action.event).followingOn(action);
                })
        );
    }
}
