/*
 * Payload-free marker action belonging to the update download step.
 */
package de.fenbetia.desktopclient.core.update.effect.download;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationUpdateDownloadAction extends SharedAction {

}
