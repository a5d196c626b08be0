/*
 * Shared action that fills the firmware state from a firmware file already held locally. It has
 * the same id, version and lastCriticalUpdate fields as the download actions, but it holds a
 * localFileName rather than the full localFilePath of the download success action.
 */
package de.fenbetia.desktopclient.core.hxhapi.firmware.effect.init;

import de.fenbetia.rx.models.SharedAction;

/**
 * Action to initialize the firmware state with local file data.
 */
public class HxhFirmwareStateInitAction extends SharedAction {
	public String id;
	public String version;
	public String lastCriticalUpdate;
	public String localFileName;

	/**
	 * Leaves all four fields null.
	 */
	public HxhFirmwareStateInitAction() {
	}

	/**
	 * Creates an init action with firmware details.
	 *
	 * @param id firmware identifier
	 * @param version firmware version
	 * @param lastCriticalUpdate last critical update marker
	 * @param localFileName local firmware file name
	 */
	public HxhFirmwareStateInitAction(String id, String version, String lastCriticalUpdate, String localFileName) {
		this.id = id;
		this.version = version;
		this.lastCriticalUpdate = lastCriticalUpdate;
		this.localFileName = localFileName;
	}
}
