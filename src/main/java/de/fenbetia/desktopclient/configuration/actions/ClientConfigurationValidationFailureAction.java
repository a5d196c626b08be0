/*
 * Action whose configuration goes to EntityAwareAction and whose ValidationResult is stored
 * separately. It also implements IEntityPermissionSetUpdateAction.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.desktopclient.core.entity.permission.effect.update.IEntityPermissionSetUpdateAction;
import de.fenbetia.desktopclient.core.validation.ValidationResult;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.models.EntityAwareAction;

public class ClientConfigurationValidationFailureAction extends EntityAwareAction<ClientConfiguration> implements IEntityPermissionSetUpdateAction<ClientConfiguration> {

    /**
     * Despite the name data, this holds the ValidationResult, not the configuration; it is null
     * after the no-arg constructor.
     */
    public ValidationResult data;

    public ClientConfigurationValidationFailureAction() {
    }

    public ClientConfigurationValidationFailureAction(ClientConfiguration config, ValidationResult data) {
        super(config);
        this.data = data;
    }
}
