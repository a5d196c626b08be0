/*
 * Carries a failure message in a public field; the no-argument constructor leaves that field null.
 */
package de.fenbetia.desktopclient.core.hxhapi.settings.effect.load;

import de.fenbetia.rx.models.SharedAction;

/**
 * Action dispatched when HxH settings fail to load.
 */
public class HxhSettingsLoadFailureAction extends SharedAction {
	public String errorMessage;

	public HxhSettingsLoadFailureAction() {}

	public HxhSettingsLoadFailureAction( String errorMessage ) {
		this.errorMessage = errorMessage;
	}
}
