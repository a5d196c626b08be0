/*
 * Shared action reporting a failed firmware download, holding a free-text reason.
 */
package de.fenbetia.desktopclient.core.hxhapi.firmware.effect.download;

import de.fenbetia.rx.models.SharedAction;

/**
 * Action triggered when a firmware download fails.
 */
public class HxhFirmwareDownloadFailureAction extends SharedAction {
	public String reason;

	/**
	 * Creates the action with reason left null.
	 */
	public HxhFirmwareDownloadFailureAction() {
	}

	/**
	 * Creates a failure action with the specified reason.
	 *
	 * @param reason failure description
	 */
	public HxhFirmwareDownloadFailureAction(String reason) {
		this.reason = reason;
	}
}
