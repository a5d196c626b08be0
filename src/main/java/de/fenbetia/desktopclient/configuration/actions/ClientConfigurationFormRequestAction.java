/*
 * Field-less SharedAction, so the class itself is the whole message.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.rx.models.SharedAction;

public class ClientConfigurationFormRequestAction extends SharedAction {

}
