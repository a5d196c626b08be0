/*
 * Maintains the settings slice of the store. One reducer copies version, release flag, release
 * date and software name out of dispatched properties, and another replaces the calibration
 * interval. Each handler builds from toBuilder, so fields it does not touch keep their previous
 * values.
 */
package de.fenbetia.desktopclient.core.settings;

import de.fenbetia.desktopclient.core.settings.effect.change.ApplicationPropertyChangedAction;
import de.fenbetia.desktopclient.core.settings.effect.change.SettingsCalibrationIntervalUpdateAction;
import de.fenbetia.rx.store.Feature;

import io.avaje.inject.Component;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class SettingsFeature extends Feature<SettingsState> {
	private static final Logger LOGGER = LoggerFactory.getLogger(SettingsFeature.class);

	public SettingsFeature() {
		super("settings");
		createReducer(SettingsState.initialState(),
				on(ApplicationPropertyChangedAction.class, (state, action) -> {
					Properties properties = action.properties;
					SettingsState.SettingsStateBuilder<?, ? extends SettingsState.SettingsStateBuilder<?, ?>> builder = state.toBuilder();
					String appVersion = properties.getProperty(ApplicationPropertiesProvider.APPLICATION_VERSION_KEY);
					if (appVersion != null) {
						// Keeps the text before the last hyphen, so "2.4.1-RELEASE" becomes
						// "2.4.1" with officialRelease true, and "2.4.1-SNAPSHOT" gives "2.4.1"
						// with false.
						builder.appVersion(StringUtils.substringBeforeLast(appVersion, "-"))
								.officialRelease(appVersion.endsWith("RELEASE"));
					}
					String releaseDate = properties.getProperty(ApplicationPropertiesProvider.APPLICATION_RELEASE_DATE);
					if (releaseDate != null) {
						try {
							// Expects ISO yyyy-MM-dd text; on a parse error the previous release
							// date stays in place.
							builder.releaseDate(LocalDate.parse(releaseDate));
						} catch (DateTimeParseException e) {
							LOGGER.error("Could not parse " + ApplicationPropertiesProvider.APPLICATION_RELEASE_DATE, e);
						}
					}
					// Set unconditionally, so a missing key replaces the default "-" with null.
					builder.softwareName(properties.getProperty(ApplicationPropertiesProvider.APPLICATION_SOFTWARE_NAME));

					return builder.build();
				}),
				on(SettingsCalibrationIntervalUpdateAction.class, (state, action) -> {
					// The action carries ISO-8601 period text, for example "P18M" for eighteen
					// months.
					return state.toBuilder()
							.abpmDeviceCalibrationInterval(Period.parse(action.calibrationInterval))
							.build();
				})
		);
	}
}
