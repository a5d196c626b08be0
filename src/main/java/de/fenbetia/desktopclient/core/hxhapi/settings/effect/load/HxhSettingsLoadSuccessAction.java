/*
 * Carries the settings the store should use, whether read from the file or set to defaults after a
 * missing, unreadable or deleted file.
 */
package de.fenbetia.desktopclient.core.hxhapi.settings.effect.load;

import de.fenbetia.desktopclient.core.hxhapi.settings.HxhSettings;
import de.fenbetia.rx.models.SharedAction;

/**
 * Action dispatched when HxH settings are successfully loaded.
 */
public class HxhSettingsLoadSuccessAction extends SharedAction {
	public HxhSettings settings;

	public HxhSettingsLoadSuccessAction() {}

	public HxhSettingsLoadSuccessAction( HxhSettings settings ) {
		this.settings = settings;
	}
}
