/*
 * Test helpers that dispatch an action and block the calling thread until the Store's outgoing
 * stream shows a matching action. Both public methods pass a predicate to dispatchAndAwait. It
 * subscribes a one-shot listener, dispatches, waits on a future for the first match up to the
 * timeout, and always removes the listener. Because the Store emits an action only after reducing
 * it, seeing the dispatched action itself means its reduction is done.
 */
package de.fenbetia.rx.store;

import de.fenbetia.rx.models.Action;

import io.reactivex.rxjava3.disposables.Disposable;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

/// Helpers for integration and end-to-end tests: dispatch an IAction, return once the store has
/// passed on the dispatched action or one of its typed follow-up actions.
///
/// An IAction is observable via three boundaries —
/// 1. **dispatch** (intent)
/// 2. **reduce** (model mutation, synchronous on the reducer thread)
/// 3. **outcome** (typed follow-up IAction, asynchronous)
///
/// The await methods catch (2) for local actions and (3) for follow-up actions.
/// Awaiting on the reducer thread itself would wait forever, so both methods fail fast there.
public final class StoreAwait {

    private StoreAwait() {
    }

    /// Dispatches `action` and waits until the Store has reduced it and passed it on.
    public static void dispatchAndAwaitReduced(Store store, Action action, Duration timeout)
            throws TimeoutException {
        // Matches by identity, so another equal action does not end the wait.
        dispatchAndAwait(store, action, a -> a == action, timeout);
    }

    /// Dispatches `trigger` and waits for the first other action that follows on it and is of one
    /// of the `outcomes` types, and returns it.
    public static Action dispatchAndAwaitOutcome(Store store, Action trigger,
                                                 Set<Class<? extends Action>> outcomes, Duration timeout)
            throws TimeoutException {
        // Excludes the trigger itself and requires a follow-on link plus one of the listed types.
        // An empty outcomes set can never match, so that call always times out.
        return dispatchAndAwait(store, trigger,
                a -> a != trigger
                        && a.isFollowingOn(trigger)
                        && outcomes.stream().anyMatch(a::isOfType), timeout);
    }

    /// Internal: subscribes a one-shot listener BEFORE dispatching, so fast reactions land.
    /// Throws [IllegalStateException] when called on the reducer thread, and also wraps
    /// the future's `InterruptedException`/`ExecutionException` in one.
    private static Action dispatchAndAwait(Store store, Action action,
                                           Predicate<Action> awaited, Duration timeout)
            throws TimeoutException {
        // The reducer executor has one thread, so blocking it would stop the awaited action from
        // ever being reduced.
        if (Thread.currentThread().getName().startsWith(Store.REDUCER_THREAD_PREFIX)) {
            throw new IllegalStateException("awaiting " + action.type + " on the reducer thread would wait for itself");
        }
        var arrived = new CompletableFuture<Action>();
        // If the store completes before a match, firstElement completes empty and the future stays
        // open until the timeout.
        var subscription = store.filter(awaited::test).firstElement()
                .subscribe(arrived::complete, arrived::completeExceptionally);
        try {
            store.dispatch(action);
            // On timeout, the TimeoutException reaches the caller unchanged.
            return arrived.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting for " + action.type, e);
        } catch (ExecutionException e) {
            throw new IllegalStateException("store failed while reducing " + action.type, e.getCause());
        } finally {
            // Runs on every path, so a listener that timed out does not stay on the store.
            subscription.dispose();
        }
    }
}
