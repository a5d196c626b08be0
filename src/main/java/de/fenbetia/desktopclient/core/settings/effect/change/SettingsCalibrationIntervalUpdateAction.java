/*
 * Action carrying the ISO-8601 period string that SettingsStartupEffect derives for the ABPM
 * device calibration interval.
 */
package de.fenbetia.desktopclient.core.settings.effect.change;

import de.fenbetia.rx.models.SharedAction;

public class SettingsCalibrationIntervalUpdateAction extends SharedAction {

	public String calibrationInterval;

	public SettingsCalibrationIntervalUpdateAction() {
	}

	public SettingsCalibrationIntervalUpdateAction(String calibrationInterval) {
		this.calibrationInterval = calibrationInterval;
	}
}
