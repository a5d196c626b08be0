/*
 * EntityAwareAction that carries a ClientConfiguration and nothing else, without the
 * permission-set interface.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.models.EntityAwareAction;

public class ClientConfigurationValidationRequestAction extends EntityAwareAction<ClientConfiguration> {

    public ClientConfigurationValidationRequestAction() {
    }

    public ClientConfigurationValidationRequestAction(ClientConfiguration clientConfiguration) {
        super(clientConfiguration);
    }
}
