/*
 * Describes one outgoing edge of a state: an optional target state name, an optional guard checked
 * against a WorkflowContext, and a list of action classes. A null target marks an action-only
 * transition that keeps the current state. A null guard means the transition is always allowed,
 * which evaluateGuard turns into true without calling anything.
 */
package de.fenbetia.desktopclient.core.workflow.model;

import de.fenbetia.desktopclient.core.workflow.engine.WorkflowContext;
import de.fenbetia.rx.models.Action;

import java.util.List;

/**
 * A transition in a workflow state.
 *
 * <p>A transition connects a state with a target state and can have:
 * <ul>
 *   <li>A guard (condition that must be fulfilled)</li>
 *   <li>Actions</li>
 * </ul>
 */
public class Transition {
    private final String target;
    private final TransitionGuard guard;
    /**
     * Holds classes rather than instances; Transition only stores them and never creates them.
     */
    private final List<Class<? extends Action>> actions;

    /**
     * Creates a transition.
     *
     * @param target  The target state (may be null if the transition has only actions)
     * @param guard   Optional guard
     * @param actions Optional actions
     */
    public Transition(String target, TransitionGuard guard, List<Class<? extends Action>> actions) {
        this.target = target;
        this.guard = guard;
        // List.copyOf makes an immutable copy and rejects null elements with NullPointerException.
        // A null list becomes empty, so getActions and hasActions never see null.
        this.actions = actions != null ? List.copyOf(actions) : List.of();
    }

    /**
     * Convenience method to create an unconditional transition.
     *
     * @param target The target state
     * @return A new transition without guard and actions
     */
    public static Transition to(String target) {
        return new Transition(target, null, null);
    }

    /**
     * Convenience method to create a conditional transition.
     *
     * @param target The target state
     * @param guard  The guard predicate
     * @return A new transition with guard
     */
    public static Transition guarded(String target, TransitionGuard guard) {
        return new Transition(target, guard, null);
    }

    /**
     * @return The target state (may be null)
     */
    public String getTarget() {
        return target;
    }

    /**
     * @return The guard (may be null)
     */
    public TransitionGuard getGuard() {
        return guard;
    }

    /**
     * @return List of actions (never null)
     */
    public List<Class<? extends Action>> getActions() {
        return actions;
    }

    public boolean isGuarded() {
        return guard != null;
    }

    public boolean hasActions() {
        return !actions.isEmpty();
    }

    /**
     * Evaluates the guard against a context.
     *
     * @param context The workflow context
     * @return true if no guard or guard is fulfilled
     */
    public boolean evaluateGuard(WorkflowContext context) {
        // Short-circuits on a missing guard, so a guard-less transition passes for any context,
        // including a null one.
        return guard == null || guard.test(context);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Transition{");
        // The target part is left out for action-only transitions, where target is null.
        if (target != null) sb.append("target='").append(target).append("'");
        if (guard != null) sb.append(", guarded=true");
        if (!actions.isEmpty()) sb.append(", actions=").append(actions);
        sb.append("}");
        return sb.toString();
    }
}
