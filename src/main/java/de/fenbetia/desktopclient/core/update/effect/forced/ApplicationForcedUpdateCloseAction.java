/*
 * Payload-free action that makes the forced-update effects shut the application down.
 */
package de.fenbetia.desktopclient.core.update.effect.forced;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationForcedUpdateCloseAction extends SharedAction {

}
