/*
 * Payload-free action emitted when any step of a forced update fails.
 */
package de.fenbetia.desktopclient.core.update.effect.forced;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationForcedUpdateFailedAction extends SharedAction {

}
