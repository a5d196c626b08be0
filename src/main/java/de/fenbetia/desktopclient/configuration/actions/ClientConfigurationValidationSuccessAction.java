/*
 * EntityAwareAction over a ClientConfiguration that implements IEntityPermissionSetUpdateAction.
 * It has no extra fields, so its class and entity are the whole payload.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.desktopclient.core.entity.permission.effect.update.IEntityPermissionSetUpdateAction;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.models.EntityAwareAction;

public class ClientConfigurationValidationSuccessAction extends EntityAwareAction<ClientConfiguration> implements IEntityPermissionSetUpdateAction<ClientConfiguration> {

    public ClientConfigurationValidationSuccessAction() {
    }

    public ClientConfigurationValidationSuccessAction(ClientConfiguration config) {
        super(config);
    }
}
