/*
 * Declares an explicit no-arg constructor but holds no state.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.rx.models.SharedAction;

public class ClientConfigurationIsEmptyAction extends SharedAction {

    public ClientConfigurationIsEmptyAction() {
    }
}
