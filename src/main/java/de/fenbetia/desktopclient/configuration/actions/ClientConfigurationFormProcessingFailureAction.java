/*
 * SharedAction subtype with no fields, so only its class identifies the event.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.rx.models.SharedAction;

public class ClientConfigurationFormProcessingFailureAction extends SharedAction {

}
