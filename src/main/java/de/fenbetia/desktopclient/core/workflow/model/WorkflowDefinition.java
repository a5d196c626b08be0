/*
 * Holds a finished workflow: identifying metadata, the name of the initial state, an unmodifiable
 * map from state name to StateDefinition, and the factory for automatic transition actions.
 * Lookups go by state name, and the enum overloads convert through stateName so that enum-based
 * and string-based callers hit the same keys. The only computed data is the union of context keys
 * declared by all transition guards, which is gathered lazily once and then cached.
 */
package de.fenbetia.desktopclient.core.workflow.model;

import de.fenbetia.rx.models.IAction;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Definition of a workflow with states and transitions.
 *
 * <p>A workflow definition (WorkflowDefinition) contains:
 * <ul>
 *   <li>A unique ID</li>
 *   <li>An initial state</li>
 *   <li>A map of all possible states</li>
 *   <li>A factory for actions on automatic state transitions</li>
 * </ul>
 *
 * <p>Workflows define states and transitions based on action classes,
 * without needing to know the implementation of those actions.
 *
 * @see WorkflowBuilder
 */
@SuppressWarnings("java:S6804")
public class WorkflowDefinition {
    /**
     * Defines the source of the workflow definition.
     *
     * <p>Workflows are categorized either as system workflows (predefined)
     * or user workflows (custom).
     */
    public enum WorkflowType {
        system, // System workflow (built-in / framework-provided)
        user    // User-defined workflow
    }

    private final String id;
    private final String version;
    private final WorkflowType type;
    private final String name;
    private final String description;
    private final String initial;
    /**
     * Insertion-ordered copy made in the constructor and wrapped unmodifiable, so getStates and
     * getStateNames cannot be used to change the workflow.
     */
    private final Map<String, StateDefinition> states;
    /**
     * May be null here; WorkflowBuilder.build refuses a missing factory, but direct construction
     * does not.
     */
    private final StateTransitionActionFactory transitionActionFactory;

    /**
     * Cache for all context keys that occur in guards.
     * Computed once on first access.
     */
    private volatile Set<String> requiredContextKeys;

    /**
     * Creates a workflow definition.
     *
     * @param id                      Unique ID of the workflow
     * @param version                 Version of the workflow
     * @param type                    Type of the workflow (system or user)
     * @param name                    Name of the workflow
     * @param description             Description of the workflow
     * @param initial                 ID of the initial state
     * @param states                  Map of all states by their ID
     * @param transitionActionFactory Factory for actions on automatic state transitions
     */
    public WorkflowDefinition(String id, String version, WorkflowType type,
                              String name, String description,
                              String initial, Map<String, StateDefinition> states,
                              StateTransitionActionFactory transitionActionFactory) {
        this.id = id;
        this.version = version;
        // A missing type or name falls back to system or to the id, the same defaults
        // WorkflowBuilder starts with.
        this.type = type != null ? type : WorkflowType.system;
        this.name = name != null ? name : id;
        this.description = description;
        this.initial = initial;
        // Only the outer map is copied, so the StateDefinition objects are shared with the caller.
        // A null map becomes empty.
        this.states = states != null ? Collections.unmodifiableMap(new LinkedHashMap<>(states)) : Map.of();
        this.transitionActionFactory = transitionActionFactory;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public WorkflowType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getInitial() {
        return initial;
    }

    public Map<String, StateDefinition> getStates() {
        return states;
    }

    /**
     * Converts an enum to its string name representation.
     * <p>Used for consistent state key handling.
     *
     * @param state The enum state (may be null)
     * @return The enum's name, or null if state is null
     */
    public static String stateName(Enum<?> state) {
        // Uses name(), not toString(), so an enum that overrides toString still maps to its
        // constant name.
        return state == null ? null : state.name();
    }

    public boolean hasState(Enum<?> stateName) {
        return hasState(stateName(stateName));
    }

    /**
     * Returns the state definition for a specific state.
     *
     * @param stateName The name of the state
     * @return The state definition, or null if the state does not exist
     */
    public StateDefinition getState(String stateName) {
        return states.get(stateName);
    }

    /**
     * Returns the state definition for a specific state.
     * <p>Convenience method that accepts enums directly instead of requiring stateName() conversion.
     *
     * @param stateName The enum name of the state
     * @return The state definition, or null if the state does not exist
     */
    public StateDefinition getState(Enum<?> stateName) {
        return getState(stateName(stateName));
    }

    /**
     * Checks whether any state of this workflow has a transition for the given action class.
     *
     * @param actionClass The action class
     * @return true if at least one state has transitions for the action class
     */
    public boolean handles(Class<? extends IAction> actionClass) {
        // Scans every state, so this tells whether any state reacts to the action at all; the cost
        // grows with the number of states.
        return states.values().stream()
                .anyMatch(state -> !state.getTransitionsFor(actionClass).isEmpty());
    }

    /**
     * Returns all state names defined in this workflow.
     *
     * @return Set of all state names
     */
    public Set<String> getStateNames() {
        // A view of the unmodifiable map's keys, in state insertion order, so it cannot be
        // modified either.
        return states.keySet();
    }

    public boolean hasState(String stateName) {
        return states.containsKey(stateName);
    }

    /**
     * Returns the factory for automatic state transition actions.
     *
     * @return The factory or null when not configured
     */
    public StateTransitionActionFactory getTransitionActionFactory() {
        return transitionActionFactory;
    }

    /**
     * Returns all context keys required by this workflow.
     *
     * <p>This set contains all keys used in guards.
     *
     * <p>The result is cached after the first call.
     *
     * @return Set of context keys (empty if no guards are used)
     */
    public Set<String> getRequiredContextKeys() {
        // Double-checked locking: the outer check skips the lock once the set exists, and the
        // inner check keeps two first callers from both computing it. The field is volatile, so a
        // thread that skips the lock sees the fully built set.
        if (requiredContextKeys == null) {
            synchronized (this) {
                if (requiredContextKeys == null) {
                    // Computed once; any later change in what a guard's requiredKeys returns is
                    // not picked up.
                    requiredContextKeys = collectRequiredKeys();
                }
            }
        }
        return requiredContextKeys;
    }

    /**
     * Collects all context keys from all guards in this workflow.
     *
     * @return Set of all required context keys
     */
    private Set<String> collectRequiredKeys() {
        Set<String> keys = new HashSet<>();

        for (StateDefinition state : states.values()) {
            // Walks every transition of every action in every state; transitions without a guard
            // add nothing.
            for (List<Transition> transitions : state.getOn().values()) {
                for (Transition transition : transitions) {
                    TransitionGuard guard = transition.getGuard();
                    if (guard != null) {
                        keys.addAll(guard.requiredKeys());
                    }
                }
            }
        }

        // An empty result becomes Set.of(); otherwise the private HashSet is wrapped unmodifiable
        // so callers cannot change the cached set. For example, guards with {userId} and {userId,
        // emailVerified} yield {userId, emailVerified}.
        return keys.isEmpty() ? Set.of() : Collections.unmodifiableSet(keys);
    }

    /**
     * Checks if this workflow is a system workflow.
     *
     * @return true if type is {@link WorkflowType#system}
     */
    public boolean isSystem() {
        return type == WorkflowType.system;
    }

    /**
     * Checks if this workflow is a user-defined workflow.
     *
     * @return true if type is {@link WorkflowType#user}
     */
    public boolean isUser() {
        return type == WorkflowType.user;
    }

    @Override
    public String toString() {
        return "WorkflowDefinition{id='" + id + "', version='" + version + "', " +
                "type=" + type + ", states=" + states.keySet() + "}";
    }
}
