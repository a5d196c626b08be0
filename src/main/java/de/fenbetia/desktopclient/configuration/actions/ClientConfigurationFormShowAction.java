/*
 * Action pairing a ClientConfiguration, handed to EntityAwareAction, with a DialogConfig kept in
 * its own field. It also implements IEntityPermissionSetUpdateAction, so it fits wherever that
 * interface is expected.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.desktopclient.configuration.dialog.DialogConfig;
import de.fenbetia.desktopclient.core.entity.permission.effect.update.IEntityPermissionSetUpdateAction;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.models.EntityAwareAction;

public class ClientConfigurationFormShowAction extends EntityAwareAction<ClientConfiguration> implements IEntityPermissionSetUpdateAction<ClientConfiguration> {

    /**
     * Public and mutable; it stays null when the no-arg constructor is used.
     */
    public DialogConfig dialogConfig;

    public ClientConfigurationFormShowAction() {
    }

    public ClientConfigurationFormShowAction(ClientConfiguration config, DialogConfig dialogConfig) {
        super(config);
        this.dialogConfig = dialogConfig;
    }
}
