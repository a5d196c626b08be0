/*
 * Shared action reporting a finished firmware download. It repeats the id, version and
 * lastCriticalUpdate fields of the download request, and localFilePath takes the place of the
 * download URL to point at the stored file.
 */
package de.fenbetia.desktopclient.core.hxhapi.firmware.effect.download;

import de.fenbetia.rx.models.SharedAction;

/**
 * Action triggered when a firmware download succeeds.
 */
public class HxhFirmwareDownloadSuccessAction extends SharedAction {
	public String id;
	public String version;
	public String lastCriticalUpdate;
	public String localFilePath;

	/**
	 * All four fields stay null with this constructor.
	 */
	public HxhFirmwareDownloadSuccessAction() {
	}

	/**
	 * Creates a success action with the downloaded firmware details.
	 *
	 * @param id firmware identifier
	 * @param version firmware version
	 * @param lastCriticalUpdate last critical update marker
	 * @param localFilePath path to the downloaded file
	 */
	public HxhFirmwareDownloadSuccessAction(String id, String version, String lastCriticalUpdate,
											String localFilePath) {
		this.id = id;
		this.version = version;
		this.lastCriticalUpdate = lastCriticalUpdate;
		this.localFilePath = localFilePath;
	}
}
