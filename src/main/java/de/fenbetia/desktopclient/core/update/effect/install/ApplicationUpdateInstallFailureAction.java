/*
 * Payload-free action emitted when running the update returns false.
 */
package de.fenbetia.desktopclient.core.update.effect.install;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationUpdateInstallFailureAction extends SharedAction {

}
