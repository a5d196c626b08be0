/*
 * Assembles a WorkflowDefinition through a chain of small builders that all write into one shared
 * per-state map. create and the metadata setters fill plain fields, and from registers one or more
 * source states and returns a FromStateBuilder. on picks the triggering action classes and returns
 * an OnActionBuilder, whose then or when closes the step by recording a Transition for every
 * source-state and action pair and handing the FromStateBuilder back. build checks the initial
 * state and the action factory and turns each recorded state into a StateDefinition. The builder
 * is mutable and nothing in it synchronizes access.
 */
package de.fenbetia.desktopclient.core.workflow.model;

import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.models.IAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fluent builder for creating {@link WorkflowDefinition} instances.
 *
 * <p><strong>Simple Example:</strong></p>
 * <pre>{@code
 * WorkflowDefinition workflow = WorkflowBuilder.create("auth-flow")
 *     .version("1.0.0")
 *     .type(WorkflowDefinition.WorkflowType.system)
 *     .initial(AuthState.unauthenticated)
 *     .withTransitionActionFactory(factory)
 *     .from(AuthState.unauthenticated)
 *         .on(LoginAction.class).then(AuthState.authenticating)
 *     .from(AuthState.authenticating)
 *         .on(AuthSuccessAction.class).then(AuthState.authenticated)
 *         .on(AuthErrorAction.class).then(AuthState.error)
 *     .build();
 * }</pre>
 *
 * @see WorkflowDefinition
 */
@SuppressWarnings("java:S6809") // Fluent builder pattern - method calls on this are part of contract
public final class WorkflowBuilder {

    private final String id;
    /**
     * Defaults used when version or type is never set; build passes them on unchanged.
     */
    private String version = "1.0.0";
    private WorkflowDefinition.WorkflowType type = WorkflowDefinition.WorkflowType.system;
    /**
     * Starts as the id (see the constructor). name(null) clears it, and WorkflowDefinition then
     * falls back to the id again.
     */
    private String name;
    private String description;
    /**
     * Set only by initial(). build rejects a null value and a name that no from or finalState call
     * registered.
     */
    private String initial;
    private StateTransitionActionFactory transitionActionFactory;
    /**
     * Keyed by state name in first-registration order, which build keeps when it creates the
     * definitions. Only from, finalState and addTransition add entries; names given to then are
     * not added. A state reached only as a target therefore has no entry unless it is also
     * declared.
     */
    private final Map<String, StateData> stateDataMap = new LinkedHashMap<>();

    // ===== Internal state builder =====

    private static class StateData {
        /**
         * Collects one state's data while building. Only a final flag and the transitions are
         * recorded, so every built state is either FINAL or atomic.
         */
        boolean isFinal = false;
        final Map<Class<? extends IAction>, List<Transition>> transitions = new LinkedHashMap<>();

        void addTransition(Class<? extends IAction> actionClass, Transition transition) {
            // Transitions for the same action are appended in call order, so earlier ones stay
            // first in the list getTransitionsFor returns.
            transitions.computeIfAbsent(actionClass, k -> new ArrayList<>()).add(transition);
        }

        StateDefinition toStateDefinition() {
            // A state marked with finalState becomes FINAL even if it also has transitions.
            StateDefinition.StateType type = isFinal ? StateDefinition.StateType.FINAL : StateDefinition.StateType.atomic;
            Map<Class<? extends IAction>, List<Transition>> immutableTransitions = new LinkedHashMap<>();
            for (Map.Entry<Class<? extends IAction>, List<Transition>> entry : transitions.entrySet()) {
                // Each list is frozen with List.copyOf, so later builder calls cannot change a
                // definition already built; the StateDefinition constructor then copies the outer
                // map.
                immutableTransitions.put(entry.getKey(), List.copyOf(entry.getValue()));
            }
            return new StateDefinition(type, immutableTransitions);
        }
    }

    // ===== Builder Entry Point =====

    private WorkflowBuilder(String id) {
        this.id = id;
        // Until name() is called, the display name equals the id.
        this.name = id; // Default name = id
    }

    /**
     * Creates a new workflow builder with the given ID.
     *
     * @param id unique workflow identifier
     * @return a new builder instance
     */
    public static WorkflowBuilder create(String id) {
        return new WorkflowBuilder(id);
    }

    // ===== Metadata Methods =====

    /**
     * Sets the workflow version.
     *
     * @param version Version string (default: "1.0.0")
     * @return This builder for chaining
     */
    public WorkflowBuilder version(String version) {
        this.version = version;
        return this;
    }

    /**
     * Sets the workflow type.
     *
     * @param type the workflow type
     * @return This builder for chaining
     */
    public WorkflowBuilder type(WorkflowDefinition.WorkflowType type) {
        this.type = type;
        return this;
    }

    /**
     * Sets the user-friendly workflow name.
     *
     * @param name the workflow name
     * @return This builder for chaining
     */
    public WorkflowBuilder name(String name) {
        this.name = name;
        return this;
    }

    /**
     * Sets the workflow description.
     *
     * @param description the description
     * @return This builder for chaining
     */
    public WorkflowBuilder description(String description) {
        this.description = description;
        return this;
    }

    /**
     * Sets the initial state by name.
     *
     * @param initialState name of the initial state
     * @return This builder for chaining
     */
    public WorkflowBuilder initial(String initialState) {
        this.initial = initialState;
        return this;
    }

    /**
     * Sets the initial state using an enum value (automatically converted to string via {@code name()}).
     *
     * @param initialState the initial state as enum
     * @return This builder for chaining
     */
    public WorkflowBuilder initial(Enum<?> initialState) {
        // A null enum gives a null name here, which build later rejects.
        return initial(WorkflowDefinition.stateName(initialState));
    }

    public WorkflowBuilder withTransitionActionFactory(StateTransitionActionFactory factory) {
        this.transitionActionFactory = factory;
        return this;
    }

    // ===== State Building =====

    /**
     * Starts defining transitions from a specific state.
     *
     * @param stateKey the state to define transitions from
     * @return a transition builder for chaining
     */
    public FromStateBuilder from(String stateKey) {
        // Registering the state here means a state with no transitions still appears in the built
        // definition.
        stateDataMap.computeIfAbsent(stateKey, k -> new StateData());
        return new FromStateBuilder(this, List.of(stateKey));
    }

    /**
     * Starts defining transitions from a specific state using an enum value.
     *
     * @param stateKey the state as enum
     * @return a transition builder for chaining
     */
    public FromStateBuilder from(Enum<?> stateKey) {
        return from(WorkflowDefinition.stateName(stateKey));
    }

    /**
     * Starts defining transitions from multiple states using enum values.
     *
     * @param stateKeys the states as enums
     * @return a transition builder for chaining
     */
    public FromStateBuilder from(Enum<?>... stateKeys) {
        // Each enum is converted with name(), so constants of different enum types with the same
        // name map to the same state. A single enum argument resolves to from(Enum) instead of
        // this method. With no arguments the key list is empty, and transitions added through the
        // returned builder are recorded for no state.
        List<String> keys = Arrays.stream(stateKeys)
                .map(WorkflowDefinition::stateName)
                .toList();
        keys.forEach(key -> stateDataMap.computeIfAbsent(key, k -> new StateData()));
        return new FromStateBuilder(this, keys);
    }

    /**
     * Marks a state as a final state.
     *
     * @param stateKey the state that is final
     * @return This builder for chaining
     */
    public WorkflowBuilder finalState(String stateKey) {
        // Creates the state entry if needed, so a final state needs no from call. The flag is only
        // ever set to true; nothing in the builder clears it.
        stateDataMap.computeIfAbsent(stateKey, k -> new StateData()).isFinal = true;
        return this;
    }

    /**
     * Marks a state as a final state.
     *
     * @param stateKey the state as enum
     * @return This builder for chaining
     */
    public WorkflowBuilder finalState(Enum<?> stateKey) {
        return finalState(WorkflowDefinition.stateName(stateKey));
    }

    // ===== Build =====

    /**
     * Builds the final {@link WorkflowDefinition}.
     *
     * @return an immutable workflow definition
     * @throws IllegalStateException if the workflow is not properly configured
     */
    public WorkflowDefinition build() {
        // Checks run in this order, so a missing initial state is reported first even when no
        // states exist either.
        if (initial == null) {
            throw new IllegalStateException("Workflow must have an initial state");
        }
        if (stateDataMap.isEmpty()) {
            throw new IllegalStateException("Workflow must have at least one state");
        }
        // The initial name must match a key registered by from or finalState; a state used only as
        // a transition target does not count.
        if (!stateDataMap.containsKey(initial)) {
            throw new IllegalStateException("Initial state '" + initial + "' not found in states");
        }
        // A factory is required here, although the WorkflowDefinition constructor itself accepts
        // null.
        if (transitionActionFactory == null)
            throw new IllegalStateException("Workflow must have a transition action factory");

        Map<String, StateDefinition> states = new LinkedHashMap<>();
        // The states are converted again on every build call, so build can run again after more
        // transitions are added and then yields an independent definition.
        for (Map.Entry<String, StateData> entry : stateDataMap.entrySet()) {
            states.put(entry.getKey(), entry.getValue().toStateDefinition());
        }

        return new WorkflowDefinition(
                id,
                version,
                type,
                name,
                description,
                initial,
                states,
                transitionActionFactory);
    }

    /**
     * Adds a transition for an action to a state.
     *
     * @param stateKey    the state to transition from
     * @param actionClass the action to trigger
     * @param transition  the transition definition
     */
    void addTransition(String stateKey, Class<? extends IAction> actionClass, Transition transition) {
        // Package-private entry used by FromStateBuilder. computeIfAbsent also covers a state not
        // yet registered, though FromStateBuilder only passes keys that from already added.
        stateDataMap.computeIfAbsent(stateKey, k -> new StateData()).addTransition(actionClass, transition);
    }

    // ===== Inner Builder Classes =====

    /**
     * Intermediate builder for defining transitions from a specific state or group of states.
     */
    @SuppressWarnings("java:S6809") // Fluent builder pattern - method calls on this are part of contract
    public static final class FromStateBuilder {
        private final WorkflowBuilder parent;
        /**
         * Source states of this step, fixed when from was called; every on() chain started here
         * adds its transitions to all of them.
         */
        private final List<String> stateKeys;

        FromStateBuilder(WorkflowBuilder parent, List<String> stateKeys) {
            this.parent = parent;
            this.stateKeys = stateKeys;
        }

        /**
         * Defines a transition triggered by an action.
         *
         * @param actionClass the action class
         * @return an OnActionBuilder for configuring the transition
         */
        public OnActionBuilder on(Class<? extends IAction> actionClass) {
            return new OnActionBuilder(this, List.of(actionClass));
        }

        /**
         * Defines a transition triggered by one of several actions.
         *
         * @param actionClass the first action class
         * @param more        further action classes
         * @return an OnActionBuilder for configuring the transition
         */
        @SafeVarargs
        public final OnActionBuilder on(Class<? extends IAction> actionClass, Class<? extends IAction>... more) {
            // The first class always goes in ahead of the varargs, so the list has at least one
            // action class.
            List<Class<? extends IAction>> actionClasses = new ArrayList<>();
            actionClasses.add(actionClass);
            actionClasses.addAll(Arrays.asList(more));
            return new OnActionBuilder(this, actionClasses);
        }

        /**
         * Starts defining transitions from another state.
         *
         * @param stateKey the state to define transitions from
         * @return a new FromStateBuilder
         */
        public FromStateBuilder from(String stateKey) {
            // Delegates to the parent, so chaining from here starts a fresh source-state set
            // instead of adding to this one.
            return parent.from(stateKey);
        }

        /**
         * Starts defining transitions from another state using an enum value.
         *
         * @param stateKey the state as enum
         * @return a new FromStateBuilder
         */
        public FromStateBuilder from(Enum<?> stateKey) {
            return parent.from(stateKey);
        }

        /**
         * Starts defining transitions from multiple states using enum values.
         *
         * @param stateKeys the states as enums
         * @return a new FromStateBuilder
         */
        public FromStateBuilder from(Enum<?>... stateKeys) {
            return parent.from(stateKeys);
        }

        /**
         * Marks a state as final.
         *
         * @param stateKey the state that is final
         * @return the parent WorkflowBuilder
         */
        public WorkflowBuilder finalState(String stateKey) {
            return parent.finalState(stateKey);
        }

        /**
         * Marks a state as final using an enum value.
         *
         * @param stateKey the state as enum
         * @return the parent WorkflowBuilder
         */
        public WorkflowBuilder finalState(Enum<?> stateKey) {
            return parent.finalState(stateKey);
        }

        /**
         * Builds the workflow.
         *
         * @return the workflow definition
         */
        public WorkflowDefinition build() {
            return parent.build();
        }

        void addTransition(List<Class<? extends IAction>> actionClasses, Transition transition) {
            // Adds the same Transition instance under every source-state and action pair. For
            // example, from(A, B).on(X, Y).then(C) records four entries sharing one object, and so
            // one guard.
            for (String stateKey : stateKeys)
                for (Class<? extends IAction> actionClass : actionClasses)
                    parent.addTransition(stateKey, actionClass, transition);
        }
    }

    /**
     * Intermediate builder for defining transitions triggered by actions.
     */
    @SuppressWarnings("java:S6809") // Fluent builder pattern - method calls on this are part of contract
    public static final class OnActionBuilder {
        private final FromStateBuilder parent;
        private final List<Class<? extends IAction>> actionClasses;

        OnActionBuilder(FromStateBuilder parent, List<Class<? extends IAction>> actionClasses) {
            this.parent = parent;
            this.actionClasses = actionClasses;
        }

        /**
         * Defines a conditional transition with a guard.
         *
         * @param guard the guard predicate
         * @return a WhenGuardBuilder for configuring the target state
         */
        public WhenGuardBuilder when(TransitionGuard guard) {
            // Starts a guard chain; the given guard opens the first AND group.
            return new WhenGuardBuilder(parent, actionClasses, guard);
        }

        /**
         * Defines an unconditional transition to a target state.
         *
         * @param targetState the target state
         * @return the FromStateBuilder for chaining further transitions
         */
        public FromStateBuilder then(String targetState) {
            // No guard and no actions: the transition always passes and only moves to the target.
            parent.addTransition(actionClasses, new Transition(targetState, null, List.of()));
            return parent;
        }

        /**
         * Defines an unconditional transition to a target state using an enum value.
         *
         * @param targetState the target state as enum
         * @return the FromStateBuilder for chaining further transitions
         */
        public FromStateBuilder then(Enum<?> targetState) {
            return then(WorkflowDefinition.stateName(targetState));
        }

        /**
         * Defines an unconditional action-only transition (remains in current state).
         *
         * @param actions the actions to execute
         * @return the FromStateBuilder for chaining further transitions
         */
        @SafeVarargs
        public final FromStateBuilder then(Class<? extends Action>... actions) {
            // A null target makes this an action-only transition, and List.of rejects a null class
            // with NullPointerException. With no classes given, the transition has neither a
            // target nor actions.
            parent.addTransition(actionClasses, new Transition(null, null, List.of(actions)));
            return parent;
        }
    }

    /**
     * Intermediate builder for defining conditional transitions with guards.
     */
    @SuppressWarnings("java:S6809") // Fluent builder pattern - method calls on this are part of contract
    public static final class WhenGuardBuilder {
        private final FromStateBuilder parent;
        private final List<Class<? extends IAction>> actionClasses;
        /**
         * Guards kept in disjunctive form: each completed inner list is ANDed, and the lists are
         * ORed together by combineGuards.
         */
        private final List<List<TransitionGuard>> orGroups = new ArrayList<>();
        /**
         * The AND group still being filled; or() moves it into orGroups and starts a new one.
         */
        private List<TransitionGuard> currentAndGroup = new ArrayList<>();

        WhenGuardBuilder(FromStateBuilder parent, List<Class<? extends IAction>> actionClasses,
                         TransitionGuard initialGuard) {
            this.parent = parent;
            this.actionClasses = actionClasses;
            this.currentAndGroup.add(initialGuard);
        }

        /**
         * Adds an AND condition to the current guard.
         *
         * @return this builder for chaining
         */
        public WhenGuardBuilder and() {
            // Nothing to do: guards added to the same group are already ANDed, so and() only reads
            // better in a chain.
            return this;
        }

        /**
         * Adds an OR condition to the current guard.
         *
         * @return this builder for chaining
         */
        public WhenGuardBuilder or() {
            // Closes the current group. Each or() must be followed by at least one when or
            // whenNot; otherwise combineGuards meets an empty group and combineWithAnd fails on
            // get(0) with IndexOutOfBoundsException.
            orGroups.add(currentAndGroup);
            currentAndGroup = new ArrayList<>();
            return this;
        }

        /**
         * Adds another guard with AND logic.
         *
         * @param guard the guard to add
         * @return this builder for chaining
         */
        public WhenGuardBuilder when(TransitionGuard guard) {
            currentAndGroup.add(guard);
            return this;
        }

        /**
         * Adds a negated guard with AND logic.
         *
         * @param guard the guard to negate
         * @return this builder for chaining
         */
        public WhenGuardBuilder whenNot(TransitionGuard guard) {
            // Negation uses TransitionGuard.negate, which keeps the guard's required keys; a null
            // guard fails here with NullPointerException.
            currentAndGroup.add(guard.negate());
            return this;
        }

        /**
         * Defines the target state and completes the guard configuration.
         *
         * @param targetState the target state
         * @return the FromStateBuilder for chaining further transitions
         */
        public FromStateBuilder then(String targetState) {
            // combineGuards moves the open group into orGroups and fixes the guard at this point;
            // the result is recorded once for every source-state and action pair.
            TransitionGuard combinedGuard = combineGuards();
            parent.addTransition(actionClasses, new Transition(targetState, combinedGuard, List.of()));
            return parent;
        }

        /**
         * Defines the target state using an enum value and completes the guard configuration.
         *
         * @param targetState the target state as enum
         * @return the FromStateBuilder for chaining further transitions
         */
        public FromStateBuilder then(Enum<?> targetState) {
            return then(WorkflowDefinition.stateName(targetState));
        }

        /**
         * Defines actions along with the target state.
         *
         * @param targetState the target state
         * @param actions     the actions to execute
         * @return the FromStateBuilder for chaining further transitions
         */
        @SafeVarargs
        public final FromStateBuilder then(Enum<?> targetState, Class<? extends Action>... actions) {
            // Same guard combination as then(String), with the actions stored next to the target.
            // A null enum gives a null target, which makes the transition action-only.
            parent.addTransition(actionClasses,
                    new Transition(WorkflowDefinition.stateName(targetState), combineGuards(), List.of(actions)));
            return parent;
        }

        /**
         * Defines actions only (remains in current state after executing actions).
         *
         * @param actions the actions to execute
         * @return the FromStateBuilder for chaining further transitions
         */
        @SafeVarargs
        public final FromStateBuilder then(Class<? extends Action>... actions) {
            // A null target marks an action-only transition that is still guarded by the combined
            // guard.
            parent.addTransition(actionClasses,
                    new Transition(null, combineGuards(), List.of(actions)));
            return parent;
        }

        /**
         * For example, when(a).when(b).or().whenNot(c).then(S) leaves orGroups as [[a, b], [not
         * c]], which becomes (a and b) or not c. A lone guard with no or() is returned as is,
         * keeping its own identity and keys.
         */
        private TransitionGuard combineGuards() {
            // Commit the current AND group as the final OR group
            orGroups.add(currentAndGroup);

            // Optimization: single guard, no OR groups
            if (orGroups.size() == 1 && orGroups.get(0).size() == 1) {
                return orGroups.get(0).get(0);
            }

            // Convert each OR group to a single guard using AND logic
            List<TransitionGuard> andCombinedGroups = new ArrayList<>();
            for (List<TransitionGuard> andGroup : orGroups) {
                if (andGroup.size() == 1) {
                    andCombinedGroups.add(andGroup.get(0));
                } else {
                    // Combine AND group with AND logic
                    andCombinedGroups.add(combineWithAnd(andGroup));
                }
            }

            // If only one OR group, return it
            if (andCombinedGroups.size() == 1) {
                return andCombinedGroups.get(0);
            }

            // Combine OR groups with OR logic
            return combineWithOr(andCombinedGroups);
        }

        private TransitionGuard combineWithAnd(List<TransitionGuard> guards) {
            // Left fold, ((g0 and g1) and g2): guards are tested in the order they were added and
            // stop at the first false, and the required keys become the union of all of them.
            TransitionGuard result = guards.get(0);
            for (int i = 1; i < guards.size(); i++) {
                result = result.and(guards.get(i));
            }
            return result;
        }

        private TransitionGuard combineWithOr(List<TransitionGuard> guards) {
            // Left fold with or: evaluation stops at the first group that passes, and keys are
            // unioned as with AND.
            TransitionGuard result = guards.get(0);
            for (int i = 1; i < guards.size(); i++) {
                result = result.or(guards.get(i));
            }
            return result;
        }
    }
}
