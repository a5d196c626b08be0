/*
 * Payload-free action emitted when the update download returns false.
 */
package de.fenbetia.desktopclient.core.update.effect.download;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationUpdateDownloadFailureAction extends SharedAction {

}
