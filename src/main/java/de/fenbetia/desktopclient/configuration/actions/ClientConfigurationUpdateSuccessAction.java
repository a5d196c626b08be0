/*
 * EntityAwareAction over a ClientConfiguration that also implements
 * IEntityPermissionSetUpdateAction, so it fits wherever that interface is expected. It has no
 * fields of its own.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.desktopclient.core.entity.permission.effect.update.IEntityPermissionSetUpdateAction;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.models.EntityAwareAction;

public class ClientConfigurationUpdateSuccessAction extends EntityAwareAction<ClientConfiguration> implements IEntityPermissionSetUpdateAction<ClientConfiguration> {

    public ClientConfigurationUpdateSuccessAction() {
    }

    public ClientConfigurationUpdateSuccessAction(ClientConfiguration config) {
        super(config);
    }
}
