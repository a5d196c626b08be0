/*
 * Generic base for actions that drive workflow transitions, narrowing the carried entity to a
 * WorkflowEntity subtype so that WorkflowContext and guards can read it.
 */
package de.fenbetia.desktopclient.core.workflow.actions;

import de.fenbetia.desktopclient.core.workflow.model.WorkflowEntity;
import de.fenbetia.rx.models.EntityAwareAction;

/**
 * Base class for objects that carry a CRUD action and an entity.
 * <p>
 * Simple actions are used to trigger status transitions. In most cases these actions need to carry the responsible
 * entity in order to validate the possible state transitions and execute the action.
 *
 * @param <Entity> type of the entity that needs to go through the CRUD action
 */
public abstract class WorkflowTriggerAction<Entity extends WorkflowEntity> extends EntityAwareAction<Entity> {

    /**
     * WorkflowActionFactory calls this public no-arg constructor reflectively and then sets the
     * entity.
     */
    public WorkflowTriggerAction() {
    }

    public WorkflowTriggerAction(Entity entity) {
        super(entity);
    }

    @Override
    public Entity getEntity() {
        return (Entity) super.getEntity();
    }
}
