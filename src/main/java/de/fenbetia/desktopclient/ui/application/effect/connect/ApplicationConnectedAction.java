/*
 * Payload-free shared action, which BridgeEffects forwards to the page unless incoming.
 */
package de.fenbetia.desktopclient.ui.application.effect.connect;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationConnectedAction extends SharedAction {
}
