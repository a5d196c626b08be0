/*
 * Action carrying the application Properties from which SettingsStartupEffect recomputes the
 * calibration interval.
 */
package de.fenbetia.desktopclient.core.settings.effect.change;

import de.fenbetia.rx.models.SharedAction;

import java.util.Properties;

public class ApplicationPropertyChangedAction extends SharedAction {

	public Properties properties;

	public ApplicationPropertyChangedAction() {
	}

	public ApplicationPropertyChangedAction(Properties value) {
		this.properties = value;
	}
}
