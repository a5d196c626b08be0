package de.fenbetia.desktopclient.core.workflow.model;

import de.fenbetia.rx.state.IEntity;

import java.util.Set;

/**
 * Interface for entities that expose a workflow state.
 */
public interface WorkflowEntity extends IEntity {

    /**
     * Returns the unique identifier of this entity.
     *
     * @return The entity's ID
     */
    @Override
    String getId();

    /**
     * Returns the current workflow state of this entity.
     *
     * <p>The state string should represent a valid state name in the entity's
     * associated workflow definition.
     *
     * @return The current workflow state, or null if not yet set
     */
    String getWorkflowState();

    /**
     * Returns the set of all possible workflow states.
     *
     * @return The possible states (empty by default)
     */
    default Set<String> getPossibleStates() { return Set.of(); }
}
