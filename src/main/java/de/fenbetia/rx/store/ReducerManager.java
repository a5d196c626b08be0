/*
 * Runs one dispatched action through every registered feature, each on its own slice of the shared
 * root state. For each feature it looks up the lens keyed by the runtime class of the feature's
 * initial state, reads the slice, lets the feature reduce it, and writes any new slice into a
 * fresh root. That root is then passed on to the next feature, and the store's root is replaced
 * once at the end if anything changed.
 */
package de.fenbetia.rx.store;

import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.state.Lens;
import de.fenbetia.rx.state.State;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies Actions to each Feature using Lenses from the Store.
 * Each Feature defines its own reducer cases (via Feature.on()).
 *
 * <p>Reads and writes the shared root tree only through the registered
 * {@link Lens Lenses}; the root itself is owned by {@link Store}.
 */
public class ReducerManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReducerManager.class);

    private final Store store;

    /**
     * This is the same list instance the Store keeps, so features added later through
     * Store.addFeature are reduced as well.
     */
    private final List<Feature<?>> features;

    ReducerManager(Store store, List<Feature<?>> features) {
        this.store = store;
        this.features = features;
    }

    /// Applies an IAction to the root state: for each Feature, reduce the current
    /// sub-state through its [Lens] and, if the reducer returned a new state,
    /// write it back into the root via `Store.updateRootState`.
    /// Reducers run on the single reducer-thread scheduler, so the read-modify-write
    /// on the root is already serialized without locking.
    @SuppressWarnings("unchecked")
    public void reduce(Action action) {
        var root = store.getRootState();
        var anyChanged = false;

        for (var feature : features) {
            var initialState = feature.getInitialState();
            // Features that never called createReducer have no slice and are skipped, as are state
            // classes without a lens.
            if (initialState == null) {
                continue;
            }
            var lens = store.getLens(initialState.getClass());
            if (lens == null) {
                continue;
            }

            // The runtime stateClass ties S to the Feature, capturing the wildcard.
            var typedLens = (Lens<State, State>) lens;
            var typedFeature = (Feature<State>) feature;
            var result = reduceWithLens(typedFeature, typedLens, root, action);
            if (result != null) {
                // root now carries this feature's change, so later features read it and build on
                // it.
                root = result;
                anyChanged = true;
            }
        }

        // The root is written once per action, so root subscribers see one emission even when
        // several slices changed.
        if (anyChanged) {
            store.updateRootState(root);
        }
    }

    /// Reduces the current sub-state of `lens` through `feature`.
    /// Returns the new root, or `null` if no state change occurred or the reducer failed,
    /// so callers skip the root write.
    private <S extends State> State reduceWithLens(
            Feature<S> feature, Lens<State, S> lens, State root, Action action) {

        try {
            var currentState = lens.get(root);
            if (currentState == null) {
                return null;
            }
            var newState = feature.reduce(currentState, action);
            // When the identity is unchanged, no new root is built. Feature.reduce also returns
            // the same instance when no case matches or its reducer throws.
            if (newState == currentState) {
                return null;
            }
            return lens.set(root, newState);
        } catch (Exception e) {
            // Feature.reduce already catches reducer exceptions, so this mainly covers failures in
            // the lens get or set.
            LOGGER.error("[{}] Reducer error for {}", feature.getName(), action.type, e);
            // Swallow the reducer exception; the existing root stays as-is.
            return null;
        }
    }

}
