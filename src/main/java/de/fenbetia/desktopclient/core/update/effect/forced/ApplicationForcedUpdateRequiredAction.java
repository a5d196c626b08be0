/*
 * Payload-free action marking that a forced update is required.
 */
package de.fenbetia.desktopclient.core.update.effect.forced;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationForcedUpdateRequiredAction extends SharedAction {

}
