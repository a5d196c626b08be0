/*
 * Holds one workflow state: its type and, for each action class, the ordered transitions that
 * action can take from it. The constructor copies the given map once and fills in defaults. The
 * getters then hand out that copy, and a lookup by action class falls back to an empty list
 * instead of null.
 */
package de.fenbetia.desktopclient.core.workflow.model;

import de.fenbetia.rx.models.IAction;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Definition of a workflow state.
 *
 * <p>Maps action classes to transitions. The `on` field is completely generic;
 * it can handle any action type.
 */
public class StateDefinition {
    private final StateType type;
    private final Map<Class<? extends IAction>, List<Transition>> on;

    public enum StateType {
        atomic,
        compound,
        parallel,
        FINAL
    }

    /**
     * Creates a state definition.
     *
     * @param type The state type
     * @param on   Map of action classes to transitions
     */
    public StateDefinition(StateType type, Map<Class<? extends IAction>, List<Transition>> on) {
        // A null type becomes atomic, so getType never returns null.
        this.type = type != null ? type : StateType.atomic;
        // Only the outer map is copied; the transition lists are kept as given. The copy is a
        // HashMap, so key order in getOn and toString does not follow the order of the map passed
        // in. A null map becomes an empty one.
        this.on = on != null ? Collections.unmodifiableMap(new HashMap<>(on)) : Map.of();
    }

    public StateType getType() {
        return type;
    }

    /**
     * Returns the map of action classes to transitions.
     *
     * @return An unmodifiable map of action classes to transitions
     */
    public Map<Class<? extends IAction>, List<Transition>> getOn() {
        return on;
    }

    /**
     * Gets all transitions for a given action class.
     *
     * @param actionClass The action class
     * @return The list of transitions, or empty list if none
     */
    public List<Transition> getTransitionsFor(Class<? extends IAction> actionClass) {
        return on.getOrDefault(actionClass, List.of());
    }

    /**
     * Checks whether this state is a final state.
     *
     * @return true if the state is a final state
     */
    public boolean isFinal() {
        return type == StateType.FINAL;
    }

    @Override
    public String toString() {
        return "StateDefinition{type=" + type + ", events=" + on.keySet() + "}";
    }
}
