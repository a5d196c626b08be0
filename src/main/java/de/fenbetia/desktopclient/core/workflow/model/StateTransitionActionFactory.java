package de.fenbetia.desktopclient.core.workflow.model;

import de.fenbetia.desktopclient.core.workflow.engine.WorkflowContext;
import de.fenbetia.rx.models.Action;

/**
 * Factory that creates actions for automatic state transitions.
 */
@FunctionalInterface
public interface StateTransitionActionFactory {

    /**
     * Creates an action for the specified state.
     *
     * @param stateName  The name of the target state
     * @param workflowId The ID of the workflow
     * @param entityId   The ID of the entity
     * @param context    The workflow context
     * @return The action for this transition, or null if none is needed
     */
    Action create(String stateName, String workflowId, String entityId, WorkflowContext context);
}
