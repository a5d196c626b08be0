/*
 * Payload-free action that triggers the manual update check in UpdateEffects.
 */
package de.fenbetia.desktopclient.core.update.effect.check;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationUpdateCheckAction extends SharedAction {

}
