/*
 * Turns every ApplicationPropertyChangedAction on the store's action stream into a
 * SettingsCalibrationIntervalUpdateAction that carries an ISO-8601 period string for the ABPM
 * device calibration interval. The interval starts as a base property. A country group that
 * contains the current country can override it. The country comes from the Windows registry on
 * Windows and from the default locale elsewhere. A value that does not parse as a period falls
 * back to two years.
 */
package de.fenbetia.desktopclient.core.settings.effect;

import de.fenbetia.desktopclient.core.settings.effect.change.ApplicationPropertyChangedAction;
import de.fenbetia.desktopclient.core.settings.effect.change.SettingsCalibrationIntervalUpdateAction;
import de.fenbetia.desktopclient.core.util.OSDetector;
import de.fenbetia.desktopclient.core.util.WindowsUtil;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;

import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class SettingsStartupEffect extends EffectCreator {

	public static final String EFFECT_EXTRACT_ABPM_CALIBRATION_DATE_FROM_PROPERTIES = "Extract ABPM Calibration Date from Properties";
	private static final Logger LOGGER = LoggerFactory.getLogger(SettingsStartupEffect.class);

	public static final String DEFAULT_ABPM_DEVICE_CALIBRATION_INTERVAL = "P2Y";
	public static final String COUNTRY_GROUP_PREFIX = "abpm.device.calibration.country-group";
	public static final String CALIBRATION_INTERVAL_PREFIX = "abpm.device.calibration.interval";
	/**
	 * Suffixes a group name may carry to bind it to an operating system; the suffix for the
	 * running OS is stripped before the group's interval is looked up.
	 */
	public static final String CALLIBRATION_OP_UNIX = "unix";
	public static final String CALLIBRATION_OP_WINDOWS = "windows";

	private final OSDetector osDetector;

	public SettingsStartupEffect(Store store, OSDetector osDetector) {
		super(store);
		this.osDetector = osDetector;
	}

	@Override
	@PostConstruct
	public void setup() {
		// Registered once after injection; each emitted action is marked as following on its
		// trigger, and the interval is recomputed from that trigger's properties every time.
		createEffect(
				EFFECT_EXTRACT_ABPM_CALIBRATION_DATE_FROM_PROPERTIES,
				() -> actions$.ofType(ApplicationPropertyChangedAction.class)
						.map(action -> new SettingsCalibrationIntervalUpdateAction(getAbpmDeviceCalibrationInterval(action.properties)).followingOn(action))
		);
	}

	/**
	 * Example: with country-group.eu.windows=de, at and interval.eu=P1Y, on Windows in DE the
	 * group "eu.windows" matches, ".windows" is removed, interval.eu is read and P1Y is returned;
	 * every matching group with a configured interval overwrites the current value.
	 */
	String getAbpmDeviceCalibrationInterval(final Properties properties) {
		Map<String, Set<String>> groups = loadGroups(properties);
		String country = getCurrentCountryCode();
		LOGGER.debug("Current country code: {}", country);
		String value = properties.getProperty(CALIBRATION_INTERVAL_PREFIX, DEFAULT_ABPM_DEVICE_CALIBRATION_INTERVAL);

		for (Map.Entry<String, Set<String>> entry : groups.entrySet()) {
			if (entry.getValue().contains(country)) {
				String opKey = CALLIBRATION_OP_UNIX;
				if (osDetector.get() == OSDetector.OS.WINDOWS) {
					opKey = CALLIBRATION_OP_WINDOWS;
				}
				String groupNameWithOP = entry.getKey();
				String groupName = groupNameWithOP.replace("." + opKey, "");
				String groupValue = properties.getProperty(CALIBRATION_INTERVAL_PREFIX + "." + groupName);
				if (groupValue != null) {
					value = groupValue;
				}
			}
		}
		try {
			// Parsing only validates the value; the string is returned as written, not in
			// normalised form.
			Period calibrationInterval = Period.parse(value);
			LOGGER.debug("Current calibration interval: {}", calibrationInterval);
			return value;
		} catch (DateTimeParseException e) {
			LOGGER.error("Could not parse ABPM device calibration interval from %s".formatted(value), e);
			return DEFAULT_ABPM_DEVICE_CALIBRATION_INTERVAL;
		}
	}

	private static Map<String, Set<String>> loadGroups(Properties properties) {
		Map<String, Set<String>> groups = new HashMap<>();
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith(COUNTRY_GROUP_PREFIX + ".")) {
				// The group name is everything after the prefix and its dot, OS suffix included;
				// "de, at," becomes {DE, AT}, since entries are trimmed and upper-cased and empty
				// ones are dropped.
				String groupName = key.substring(COUNTRY_GROUP_PREFIX.length() + 1);
				Set<String> countries = Arrays.stream(properties.getProperty(key).split(","))
						.map(String::trim)
						.map(String::toUpperCase)
						.filter(s -> !s.isEmpty())
						.collect(Collectors.toSet());
				groups.put(groupName, countries);
			}
		}
		return groups;
	}

	/**
	 * Every OS other than Windows uses the JVM default locale's country, which is empty when the
	 * locale has none.
	 */
	String getCurrentCountryCode() {
		switch (osDetector.get()) {
			case WINDOWS -> {
				return WindowsUtil.getNationCodeFromRegistryWindows();
			}
			default -> {
				return Locale.getDefault().getCountry();
			}
		}
	}

}
