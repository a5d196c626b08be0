/*
 * Action holding a ClientConfiguration. It is an EntityAwareAction, an
 * IEntityPermissionSetUpdateAction and a ClientConfigurationApplied, so it fits wherever any of
 * these types is expected. getEntity is not declared here and comes from the superclass.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.desktopclient.core.entity.permission.effect.update.IEntityPermissionSetUpdateAction;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.models.EntityAwareAction;

public class ClientConfigurationChangedAction extends EntityAwareAction<ClientConfiguration> implements IEntityPermissionSetUpdateAction<ClientConfiguration>, ClientConfigurationApplied {

    public ClientConfigurationChangedAction() {
    }

    public ClientConfigurationChangedAction(ClientConfiguration config) {
        super(config);
    }
}
