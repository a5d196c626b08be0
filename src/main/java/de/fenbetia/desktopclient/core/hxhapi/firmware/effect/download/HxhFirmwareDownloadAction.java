/*
 * Shared action requesting that a firmware package be downloaded, described by four public string
 * fields. The id, version and lastCriticalUpdate fields match those on the download success and
 * state init actions.
 */
package de.fenbetia.desktopclient.core.hxhapi.firmware.effect.download;

import de.fenbetia.rx.models.SharedAction;

/**
 * Action to download a firmware update package.
 */
public class HxhFirmwareDownloadAction extends SharedAction {
	public String id;
	public String version;
	public String lastCriticalUpdate;
	public String downloadUrl;

	/**
	 * None of the four fields is set here, so each stays null until assigned directly.
	 */
	public HxhFirmwareDownloadAction() {
	}

	/**
	 * Creates a download action with firmware update details.
	 *
	 * @param id firmware identifier
	 * @param version target firmware version
	 * @param lastCriticalUpdate last critical update marker
	 * @param downloadUrl URL to download from
	 */
	public HxhFirmwareDownloadAction(String id, String version, String lastCriticalUpdate, String downloadUrl) {
		this.id = id;
		this.version = version;
		this.lastCriticalUpdate = lastCriticalUpdate;
		this.downloadUrl = downloadUrl;
	}
}
