/*
 * EntityAwareAction that only wraps a ClientConfiguration, adding no fields or interfaces.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.models.EntityAwareAction;

public class ClientConfigurationUpdateAction extends EntityAwareAction<ClientConfiguration> {

    public ClientConfigurationUpdateAction() {
    }

    public ClientConfigurationUpdateAction(ClientConfiguration data) {
        super(data);
    }
}
