/*
 * Carries the path of the settings file as a string; the load effect turns it back into a Path and
 * reads it.
 */
package de.fenbetia.desktopclient.core.hxhapi.settings.effect.load;

import de.fenbetia.rx.models.SharedAction;

/**
 * Action dispatched when a HxH settings file is detected (either at startup or via file watcher).
 */
public class HxhSettingsFileDetectedAction extends SharedAction {
	public String filePath;

	public HxhSettingsFileDetectedAction() {}

	public HxhSettingsFileDetectedAction( String filePath ) {
		this.filePath = filePath;
	}
}
