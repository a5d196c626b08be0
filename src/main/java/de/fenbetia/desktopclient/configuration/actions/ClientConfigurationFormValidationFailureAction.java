/*
 * EntityAwareAction holding a ClientConfiguration together with the ValidationResult produced for
 * it.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.desktopclient.core.validation.ValidationResult;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.models.EntityAwareAction;

public class ClientConfigurationFormValidationFailureAction extends EntityAwareAction<ClientConfiguration> {

    /**
     * Public and mutable; it is null after the no-arg constructor unless assigned directly.
     */
    public ValidationResult validationResult;

    public ClientConfigurationFormValidationFailureAction() {
    }

    public ClientConfigurationFormValidationFailureAction(ClientConfiguration data, ValidationResult validationResult) {
        super(data);
        this.validationResult = validationResult;
    }
}
