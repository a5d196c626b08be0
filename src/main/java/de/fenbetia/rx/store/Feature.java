/*
 * Base class for one slice of the store state. A subclass calls createReducer once with its
 * initial state and a list of action-to-reducer cases built with on(...), and the store then calls
 * reduce with the slice's current state for every dispatched action. reduce walks the cases in
 * registration order, runs only the first whose action class accepts the action, and returns
 * either the reducer's result or the unchanged state. The runtime class of the initial state
 * identifies the slice, and getEntityClass lets entity features link an entity type to that slice.
 */
package de.fenbetia.rx.store;

import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.models.OnReducer;
import de.fenbetia.rx.state.State;
import de.fenbetia.rx.state.StateObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Feature<S extends State> {
    private static final Logger LOGGER = LoggerFactory.getLogger(Feature.class);

    private final String name;
    /**
     * Filled only by createReducer, and its order is the match order used by reduce.
     */
    private final List<ReducerCase<S,?>> reducerCases = new ArrayList<>();
    private S initialState;

    protected Feature(String name) {
        this.name = name;
    }

    @SafeVarargs
    protected final void createReducer(S initialState, ReducerCase<S,?>... cases) {
        if (this.initialState != null) {
            // A Feature holds exactly one initial state; a second call would replace it.
            throw new IllegalStateException(
                    "createReducer() has already been called for feature '" + name + "'. "
                            + "Each Feature owns exactly one reducer and one state slice. "
                            + "Combine additional actions via more on(...) cases in a single "
                            + "createReducer invocation, or define a separate Feature for an "
                            + "independent sub-state.");
        }
        this.initialState = initialState;
        for (var c : cases) {
            reducerCases.add(c);
        }
    }

    /**
     * Static factory, so subclasses can write on(SomeAction.class, (s, a) -> ...) and have S and A
     * inferred from the arguments.
     */
    protected static <S extends State, A extends Action> ReducerCase<S, A> on(
            Class<A> actionClass, OnReducer<S, A> reducer) {
        return new ReducerCase<>(actionClass, reducer);
    }

    /// Match cases in the order they were registered via {@link #createReducer}.
    /// If multiple cases accept the same Action class, the first registered
    /// wins — register more specific cases before broader ones.
    /// A reducer that throws leaves the state unchanged.
    /// @param state the current state of the slice
    /// @param action the current action to be applied
    /// @return the modified, immutable, new state
    @SuppressWarnings("unchecked")
    public S reduce(S state, Action action) {
        // When no case matches, the loop falls through and returns the same instance, which
        // callers treat as no change.
        for (var c : reducerCases) {
            if (c.matches(action)) {
                try {
                    // matches() has checked the action type, so the raw call is safe.
                    @SuppressWarnings({"rawtypes", "unchecked"})
                    var newState = ((ReducerCase) c).apply(state, action);
                    // This compares identity, not equals, so a reducer that returns an equal copy
                    // still counts as an update.
                    if (newState != state) {
                        LOGGER.debug("[{}] State updated by {}", name, action.type);
                    }
                    return (S) newState;
                } catch (Exception e) {
                    LOGGER.error("[{}] Error applying reducer for {}", name, action.type, e);
                    return state;
                }
            }
        }
        return state;
    }

    public String getName() {
        return name;
    }

    public S getInitialState() {
        return initialState;
    }

    /// Returns the IEntity subtype this Feature manages.
    /// @return the entity Class, or null if this is not an entity Feature
    public Class<?> getEntityClass() {
        // Non-entity features keep this default. The store records an entity mapping only when
        // this is non-null and the initial state is an EntityState.
        return null;
    }

    /**
     * Performs the mapping of an {@link de.fenbetia.rx.models.Action} of type A to a new state of type S.
     * @param <S> the type of the sub state this reducer operates on
     * @param <A> the type of the action
     * @param actionClass identifies the Action for this position
     * @param reducer Function that takes an A action and returns a new S state
     */
    public record ReducerCase<S extends StateObject, A extends Action>(Class<A> actionClass, OnReducer<S, A> reducer) {

        boolean matches(Action action) {
            // isInstance also accepts subclasses of actionClass, so a case for a base action type
            // catches its subtypes too.
            return actionClass.isInstance(action);
        }

        S apply(S state, A action) throws Exception {
            return reducer.apply(state, action);
        }
    }

}
