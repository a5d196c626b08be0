/*
 * Concrete update action carrying the entity returned by getEntity.
 */
package de.fenbetia.desktopclient.core.entity.permission.effect.update;

import de.fenbetia.rx.models.SharedAction;
import de.fenbetia.rx.state.IEntity;

public class EntityPermissionSetUpdateAction<Entity extends IEntity> extends SharedAction implements IEntityPermissionSetUpdateAction<Entity> {

    private Entity entity;

    /**
     * Leaves entity null, and no setter exists, so getEntity returns null for instances made this
     * way.
     */
    public EntityPermissionSetUpdateAction() {
    }

    public EntityPermissionSetUpdateAction(Entity entity) {
        this.entity = entity;
    }

    @Override
    public Entity getEntity() {
        return entity;
    }
}
