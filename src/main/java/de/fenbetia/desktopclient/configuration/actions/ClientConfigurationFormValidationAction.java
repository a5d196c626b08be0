/*
 * EntityAwareAction holding a ClientConfiguration whose two-argument constructor also sets a
 * topic.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.models.EntityAwareAction;

public class ClientConfigurationFormValidationAction extends EntityAwareAction<ClientConfiguration> {

    public ClientConfigurationFormValidationAction() {
    }

    public ClientConfigurationFormValidationAction(ClientConfiguration data, String topic) {
        super(data);
        // topic is not declared in this class; it is inherited, and only this constructor assigns
        // it.
        this.topic = topic;
    }
}
