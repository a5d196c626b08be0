/*
 * SharedAction without fields; its type alone carries the meaning.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.rx.models.SharedAction;

public class ClientConfigurationFormValidationSuccessAction extends SharedAction {

}
