/*
 * Shared action signalling that no firmware update is needed, carrying the version that is
 * currently installed.
 */
package de.fenbetia.desktopclient.core.hxhapi.firmware.effect.check;

import de.fenbetia.rx.models.SharedAction;

/**
 * Action triggered when the firmware is already up to date.
 */
public class HxhFirmwareUpToDateAction extends SharedAction {
	public String currentVersion;

	/**
	 * With this constructor, currentVersion stays null, so readers must handle a missing version.
	 */
	public HxhFirmwareUpToDateAction() {
	}

	/**
	 * Creates an up-to-date action with the current version.
	 *
	 * @param currentVersion current firmware version
	 */
	public HxhFirmwareUpToDateAction(String currentVersion) {
		this.currentVersion = currentVersion;
	}
}
