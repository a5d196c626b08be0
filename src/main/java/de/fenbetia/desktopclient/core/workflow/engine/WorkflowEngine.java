/*
 * Runs one step of a workflow state machine. For the entity's current state it finds the
 * transitions registered for the triggering action's class, picks the first whose guard passes and
 * turns it into a list of actions. buildActions creates the state-change action through the
 * workflow's own factory and any extra actions through WorkflowActionFactory, then ties each one
 * to the triggering action with followingOn. canHandle and getAvailableEvents answer read-only
 * questions about a state without running guards.
 */
package de.fenbetia.desktopclient.core.workflow.engine;

import de.fenbetia.desktopclient.core.workflow.model.StateDefinition;
import de.fenbetia.desktopclient.core.workflow.model.StateTransitionActionFactory;
import de.fenbetia.desktopclient.core.workflow.model.Transition;
import de.fenbetia.desktopclient.core.workflow.model.WorkflowDefinition;
import de.fenbetia.desktopclient.core.workflow.model.WorkflowEntity;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.models.IAction;

import io.avaje.inject.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State machine engine for evaluating workflow transitions.
 *
 * <p>This engine implements an event-driven state machine where:</p>
 * <ul>
 *   <li>Actions/events trigger transitions between workflow states</li>
 *   <li>Each state defines what actions it handles and their target states</li>
 *   <li>Guards enable conditional logic for transition decisions</li>
 *   <li>Actions are created for the selected transition</li>
 * </ul>
 */
@Component
public class WorkflowEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowEngine.class);
    /**
     * Used only in buildActions, to create a transition's extra actions.
     */
    private final WorkflowActionFactory actionFactory;

    public WorkflowEngine(WorkflowActionFactory actionFactory) {
        this.actionFactory = actionFactory;
    }

    /**
     * Evaluates a workflow transition for the given action and context.
     *
     * <p>This method:</p>
     * <ol>
     *   <li>Gets the current state from the entity</li>
     *   <li>Finds applicable transitions for the action</li>
     *   <li>Evaluates guards to select the right transition</li>
     *   <li>Builds and returns appropriate actions</li>
     * </ol>
     *
     * @param workflow the workflow definition
     * @param context  workflow context containing action and entity
     * @return list of actions to execute (may be empty if no valid transition)
     * @throws MissingWorkflowContextException if workflow requires context keys that are not present
     */
    public List<Action> evaluate(WorkflowDefinition workflow, WorkflowContext context) {
        // Validate required context keys BEFORE evaluating transitions
        validateContext(workflow, context);
        // Validation runs first, so a missing key aborts with an exception before any state lookup
        // or guard evaluation.
        Action action = context.getAction();
        WorkflowEntity entity = context.getEntity();

        // Get current state
        String currentStateName = entity.getWorkflowState();
        // The state comes from the entity's stored workflow state, which is the source state of
        // any transition chosen here.
        StateDefinition currentState = workflow.getState(currentStateName);
        if (currentState == null) {
            LOGGER.debug("State '{}' not defined in workflow '{}'", currentStateName, workflow.getId());
            return Collections.emptyList();
        }

        // Find applicable transitions for this action
        List<Transition> transitions = currentState.getTransitionsFor(action.getClass());

        // Having no transition for this action class in this state is a normal outcome and returns
        // an immutable empty list.
        if (transitions.isEmpty()) {
            LOGGER.debug("No transitions defined for action '{}' in state '{}' (workflow: {})",
                    action.type, currentStateName, workflow.getId());
            return Collections.emptyList();
        }

        // Evaluate guards - first matching transition wins
        for (Transition transition : transitions) {
            boolean guardPassed;

            // A guard that throws is logged and treated as failed, and evaluation moves on. With
            // transitions [A: false, B: throws, C: true] the result comes from C; if C also failed
            // the result would be empty.
            try {
                guardPassed = transition.evaluateGuard(context);
            } catch (Exception e) {
                LOGGER.error("Guard evaluation threw exception for transition to '{}' - skipping to next",
                        transition.getTarget(), e);
                continue;
            }

            // Transitions are tried in list order and only the first passing one is used; guards
            // after it are never evaluated.
            if (guardPassed) {
                return buildActions(workflow, transition, context);
            }
        }

        // No guards passed
        LOGGER.debug("No transition guards passed for event '{}' in state '{}'", action.type, currentStateName);
        return Collections.emptyList();
    }

    /**
     * Builds the list of actions to execute for the selected transition.
     *
     * @param workflow   the workflow definition (source of truth for transition action factory)
     * @param transition the selected transition
     * @param context    workflow context
     * @return list of actions including the state transition action and the transition's actions
     */
    private List<Action> buildActions(WorkflowDefinition workflow, Transition transition, WorkflowContext context) {
        // buildActions only creates actions, so the entity still reports the source state read
        // below.
        WorkflowEntity entity = context.getEntity();
        List<Action> actions = new ArrayList<>();

        // Get the current and target status names
        String targetStateName = transition.getTarget();
        String currentStateName = entity.getWorkflowState();

        // Always add the state transition action first (if we have a target state)
        if (targetStateName != null && !targetStateName.isEmpty()) {
            // Get the transition action factory from the workflow definition (source of truth)
            StateTransitionActionFactory factory = workflow.getTransitionActionFactory();
            // The state transition action comes first and receives the entity id, source state,
            // target state and context. A null or empty target skips it, so the transition yields
            // only its extra actions.
            actions.add(factory
                    .create(entity.getId(), currentStateName, targetStateName, context)
                    .followingOn(context.getAction()));
        }

        // Then add any additional actions defined on the transition
        for (Class<? extends Action> actionClass : transition.getActions()) {
            // Extra actions are added in the transition's declared order, and any that cannot be
            // created are dropped. With a target and two action classes, one of which fails, the
            // list holds two actions.
            actionFactory.createAction(actionClass, context)
                    .ifPresent(actions::add);
        }

        // Chain all actions with followingOn to create the causal chain: Action → [StateTransition, Actions...]
        Action triggeringAction = context.getAction();
        // With no triggering action set, the actions are returned without a causal link.
        if (triggeringAction != null) {
            for (Action action : actions) {
                action.followingOn(triggeringAction);
            }
        }

        return actions;
    }

    /**
     * Validates that the workflow context contains all required keys.
     *
     * @throws MissingWorkflowContextException if any required keys are missing
     */
    private void validateContext(WorkflowDefinition workflow, WorkflowContext context) {
        Set<String> requiredKeys = workflow.getRequiredContextKeys();
        if (requiredKeys.isEmpty()) {
            return;
        }

        // Every missing key is collected instead of stopping at the first, so the exception lists
        // all of them. A key stored with a null value counts as present because has uses
        // containsKey.
        Set<String> missingKeys = new HashSet<>();
        for (String key : requiredKeys) {
            if (!context.has(key)) {
                missingKeys.add(key);
            }
        }

        if (!missingKeys.isEmpty()) {
            LOGGER.error("Workflow '{}' evaluation failed: missing context keys {}", workflow.getId(), missingKeys);
            throw new MissingWorkflowContextException(workflow.getId(), missingKeys);
        }
    }

    /**
     * Check if a specific event is handled in the current workflow state.
     *
     * @param workflow  the workflow definition
     * @param stateName current status enum
     * @param action    the action to check
     * @return true if the action can be handled in this workflow state
     */
    public boolean canHandle(WorkflowDefinition workflow, Enum<?> stateName, IAction action) {
        // The enum is converted through WorkflowDefinition.stateName so both overloads share one
        // lookup.
        return canHandle(workflow, WorkflowDefinition.stateName(stateName), action);
    }

    public boolean canHandle(WorkflowDefinition workflow, String stateName, IAction action) {
        StateDefinition state = workflow.getState(stateName);

        // An unknown state name yields false.
        if (state == null) {
            return false;
        }

        // Only checks that transitions exist for the action's class and runs no guards, so true
        // does not guarantee that evaluate returns actions.
        return !state.getTransitionsFor(action.getClass()).isEmpty();
    }

    /**
     * Get all actions that can be triggered from the current state.
     *
     * @param workflow  the workflow definition
     * @param stateName current status enum
     * @return list of action classes that can be triggered
     */
    public List<Class<? extends IAction>> getAvailableEvents(WorkflowDefinition workflow, Enum<?> stateName) {
        return getAvailableEvents(workflow, WorkflowDefinition.stateName(stateName));
    }

    public List<Class<? extends IAction>> getAvailableEvents(WorkflowDefinition workflow, String stateName) {
        StateDefinition state = workflow.getState(stateName);

        // An unknown state name yields an immutable empty list.
        if (state == null) {
            return Collections.emptyList();
        }

        // The keys of the state's map are copied into a new list, so callers may change the result
        // without touching the definition. The order follows the map's iteration order.
        return new ArrayList<>(state.getOn().keySet());
    }
}
