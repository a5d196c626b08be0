/*
 * Tests the HxH connection. Loaded credentials are followed by a test, and every
 * HxhConnectionTestAction sends the empty status request with the current credentials and the
 * configured request timeout. The answer is a success action, or a failure action whose message
 * and details come from HxhErrorInfo.
 */
package de.fenbetia.desktopclient.core.hxhapi.effect.connect;

import de.fenbetia.desktopclient.core.hxhapi.HxhApiClient;
import de.fenbetia.desktopclient.core.hxhapi.HxhErrorInfo;
import de.fenbetia.desktopclient.core.hxhapi.HxhSelectors;
import de.fenbetia.desktopclient.core.hxhapi.HxhState;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.load.HxhCredentialsLoadSuccessAction;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The generated injection builder creates it from the store and the API client and runs setup as
 * post-construct.
 */
@Component
public class HxhConnectionEffects extends EffectCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(HxhConnectionEffects.class);

    private final HxhApiClient apiClient;

    public HxhConnectionEffects(Store store, HxhApiClient apiClient) {
        super(store);
        this.apiClient = apiClient;
    }

    @PostConstruct
    @Override
    public void setup() {
        // Each credentials load success yields one test request, linked to the load by
        // followingOn.
        createEffect("Test HxH connection after credentials load", () ->
                actions$.ofType(HxhCredentialsLoadSuccessAction.class)
                        .map(action -> new HxhConnectionTestAction().followingOn(action)));

        // withLatestFrom pairs each request with the newest state, and a request that arrives
        // before the store emits any state is dropped without an answer.
        final Observable<HxhState> hxhState$ = store.select(HxhSelectors.selectState);
        // The map follows observeOn, so the blocking connection test runs on an IO thread, not on
        // the dispatching one.
        createEffect("Test HxH connection", () ->
                actions$.ofType(HxhConnectionTestAction.class)
                        .withLatestFrom(hxhState$, Pair::of)
                        .observeOn(Schedulers.io())
                        .map(pair -> test(pair.getLeft(), pair.getRight())));
    }

    /**
     * Always returns one result action: missing credentials fail without a network call and with
     * null details, and any exception from the client becomes a failure.
     */
    private Action test(HxhConnectionTestAction action, HxhState state) {
        if (state.getCredentials() == null) {
            return new HxhConnectionTestFailureAction(I18n.$("No credentials"), null).followingOn(action);
        }
        try {
            apiClient.testConnection(state.getCredentials(), state.getSettings().requestTimeout());
            return new HxhConnectionTestSuccessAction().followingOn(action);
        } catch (Exception e) {
            // Catching InterruptedException clears the interrupt flag, and setting it again keeps
            // the interruption visible to later code on this thread.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // One classification feeds both the warning log, which keeps the stack trace, and the
            // failure action.
            final HxhErrorInfo errorInfo = HxhErrorInfo.classify(e);
            LOGGER.warn("HeartX Service connection test failed: {}", errorInfo.technicalDetails(), e);
            return new HxhConnectionTestFailureAction(errorInfo.error(), errorInfo.technicalDetails()).followingOn(action);
        }
    }
}
