/*
 * Shared action reporting a failed firmware update check, with a public free-text reason as its
 * only payload.
 */
package de.fenbetia.desktopclient.core.hxhapi.firmware.effect.check;

import de.fenbetia.rx.models.SharedAction;

/**
 * Action triggered when the firmware update check fails.
 */
public class HxhFirmwareCheckFailureAction extends SharedAction {
	public String reason;

	/**
	 * With this constructor, reason stays null.
	 */
	public HxhFirmwareCheckFailureAction() {
	}

	/**
	 * Creates a failure action with the specified reason.
	 *
	 * @param reason failure description
	 */
	public HxhFirmwareCheckFailureAction(String reason) {
		this.reason = reason;
	}
}
