/*
 * Adds no members beyond the inherited getEntity and is implemented by
 * EntityPermissionSetUpdateAction.
 */
package de.fenbetia.desktopclient.core.entity.permission.effect.update;

import de.fenbetia.desktopclient.core.entity.permission.effect.IEntityPermissionSetAction;
import de.fenbetia.rx.annotations.BackendMixinAction;
import de.fenbetia.rx.state.IEntity;

@BackendMixinAction
public interface IEntityPermissionSetUpdateAction<Entity extends IEntity> extends IEntityPermissionSetAction<Entity> {
}
