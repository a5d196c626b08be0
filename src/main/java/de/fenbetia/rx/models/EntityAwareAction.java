/*
 * A shared action that carries one entity.
 */
package de.fenbetia.rx.models;

import de.fenbetia.rx.state.IEntity;

public class EntityAwareAction<T extends IEntity> extends SharedAction {

    /**
     * The entity is public and settable, and the no-argument constructor leaves it null, so
     * callers of getEntity must allow for null.
     */
    public T entity;

    public EntityAwareAction() {
    }

    public EntityAwareAction(T entity) {
        this.entity = entity;
    }

    public T getEntity() {
        return entity;
    }

    public void setEntity(T entity) {
        this.entity = entity;
    }
}
