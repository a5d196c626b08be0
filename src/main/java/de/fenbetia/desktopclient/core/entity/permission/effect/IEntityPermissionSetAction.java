/*
 * Base for BackendMixinAction actions that carry the entity whose permission set they concern.
 */
package de.fenbetia.desktopclient.core.entity.permission.effect;

import de.fenbetia.rx.annotations.BackendMixinAction;
import de.fenbetia.rx.models.IAction;
import de.fenbetia.rx.state.IEntity;

@BackendMixinAction
public interface IEntityPermissionSetAction<Entity extends IEntity> extends IAction {

    Entity getEntity();
}
