/*
 * Turns the stream of applied client configurations into a tick stream for one integration poller.
 * Configurations without an entity are dropped, consecutive ones with the same active integrations
 * and poll signature are ignored, and each remaining one replaces the previous timer through
 * switchMap, which disposes the old interval before subscribing to the new one.
 */
package de.fenbetia.desktopclient.core.integration;

import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationApplied;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.models.Action;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

public final class IntegrationPollScheduler {

    private IntegrationPollScheduler() {
    }

    /**
     * When a poller ticks.
     *
     * @param signature equality of this drives the subscription, see {@link IntegrationSchedulerKey}.
     * @param initialDelay delay.
     * @param interval interval.
     */
    public record PollTiming(List<Object> signature, Duration initialDelay, Duration interval) {
    }

    /**
     * One ticking stream per effective timing. The {@link IntegrationSchedulerKey signature} as
     * {@code distinctUntilChanged} key makes applied configurations that change nothing effective
     * keep the running stream, so its phase is not reset.
     *
     * @param actions$ the action stream.
     * @param runsWhen whether a poller should tick at all.
     * @param timing what it ticks with.
     * @return ticks, restarted whenever the effective timing changes.
     */
    public static Observable<Long> ticks(Observable<Action> actions$,
                                         Predicate<ClientConfiguration> runsWhen,
                                         Function<ClientConfiguration, PollTiming> timing) {
        return actions$
                .ofType(ClientConfigurationApplied.class)
                .filter(action -> Objects.nonNull(action.getEntity()))
                .distinctUntilChanged(action -> IntegrationSchedulerKey.of(action.getEntity(), timing.apply(action.getEntity()).signature()))
                .switchMap(action -> {
                    var configuration = action.getEntity();
                    // When the poller should not run, a never-ending empty stream stands in, so
                    // the previous timer is still cancelled and nothing ticks until a later
                    // configuration changes the key.
                    if (!runsWhen.test(configuration)) {
                        return Observable.never();
                    }
                    var poll = timing.apply(configuration);
                    // Durations are truncated to whole milliseconds. Example: initialDelay 5 s and
                    // interval 30 s give a first tick after 5000 ms and then one every 30000 ms,
                    // counting from 0 again after each restart.
                    return Observable.interval(poll.initialDelay().toMillis(), poll.interval().toMillis(), TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.io());
                });
    }

}
