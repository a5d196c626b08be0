/*
 * Action carrying the EntityPermissionSet that resulted from an update. The no-argument
 * constructor and setter let the value be filled in after creation, and it stays null until then.
 */
package de.fenbetia.desktopclient.core.entity.permission.effect.update;

import de.fenbetia.desktopclient.core.entity.permission.EntityPermissionSet;
import de.fenbetia.rx.models.SharedAction;

public class EntityPermissionSetUpdateSuccessfulAction extends SharedAction {

    private EntityPermissionSet entityPermissionSet;

    public EntityPermissionSetUpdateSuccessfulAction() {
    }

    public EntityPermissionSetUpdateSuccessfulAction(EntityPermissionSet entityPermissionSet) {
        this.entityPermissionSet = entityPermissionSet;
    }

    public EntityPermissionSet getEntityPermissionSet() {
        return entityPermissionSet;
    }

    public void setEntityPermissionSet(EntityPermissionSet entityPermissionSet) {
        this.entityPermissionSet = entityPermissionSet;
    }
}
