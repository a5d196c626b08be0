/*
 * Carries no data; subscribers react to the class alone.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.rx.models.SharedAction;

public class ClientConfigurationFormProcessingSuccessAction extends SharedAction {

}
