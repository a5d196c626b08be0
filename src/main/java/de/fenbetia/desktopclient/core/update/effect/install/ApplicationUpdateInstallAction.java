/*
 * Payload-free action that makes UpdateEffects run the downloaded update.
 */
package de.fenbetia.desktopclient.core.update.effect.install;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationUpdateInstallAction extends SharedAction {

}
