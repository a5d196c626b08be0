/*
 * Payload-free action that starts the forced check, download and install sequence.
 */
package de.fenbetia.desktopclient.core.update.effect.forced;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationForcedUpdateInstallAction extends SharedAction {

}
