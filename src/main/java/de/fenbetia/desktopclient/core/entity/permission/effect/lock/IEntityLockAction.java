/*
 * Adds no members to the permission-set action and inherits getEntity; only its distinct type
 * separates these actions from the unlock and update ones.
 */
package de.fenbetia.desktopclient.core.entity.permission.effect.lock;

import de.fenbetia.desktopclient.core.entity.permission.effect.IEntityPermissionSetAction;
import de.fenbetia.rx.annotations.BackendMixinAction;
import de.fenbetia.rx.state.IEntity;

@BackendMixinAction
public interface IEntityLockAction<Entity extends IEntity> extends IEntityPermissionSetAction<Entity> {
}
