/*
 * Turns a properties file into HxhSettings and reports the outcome through an Optional instead of
 * exceptions. load checks the path, reads the file with java.util.Properties and hands the result
 * to parseProperties. parseProperties starts from a Builder holding defaults and overrides only
 * the keys that readDuration accepts. A bad value for one key therefore falls back to that key's
 * default, while valid values for the other keys still apply.
 */
package de.fenbetia.desktopclient.core.hxhapi.settings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HxhSettingsLoader {

	private static final Logger LOGGER = LoggerFactory.getLogger( HxhSettingsLoader.class );

	private HxhSettingsLoader() {}

	/**
	 * Loads HxH settings from the specified configuration file.
	 * Returns empty Optional if file doesn't exist or is invalid.
	 */
	public static Optional<HxhSettings> load( Path settingsPath ) {
		if ( !Files.exists( settingsPath ) ) {
			LOGGER.debug( "HxH settings file not found at {}",
				settingsPath );
			return Optional.empty();
		}

		try ( InputStream is = Files.newInputStream( settingsPath ) ) {
			Properties props = new Properties();
			props.load( is );

			HxhSettings settings = parseProperties( props );
			LOGGER.info( "Loaded HxH settings from {}. quickViewPollInterval={}s, reportPollInterval={}s, " +
				"reportUpdatePollInterval={}s, firmwarePollInterval={}s",
				settingsPath,
				settings.quickViewPollInterval().toSeconds(),
				settings.reportPollInterval().toSeconds(),
				settings.reportUpdatePollInterval().toSeconds(),
				settings.firmwarePollInterval().toSeconds() );

			return Optional.of( settings );
		} catch ( RuntimeException | IOException e ) {
			// Besides IOException, RuntimeException is caught, so errors such as the
			// IllegalArgumentException that Properties.load throws on a malformed unicode escape
			// also end in an empty Optional instead of reaching the caller.
			LOGGER.error( "Failed to load HxH settings from {}: {}",
				settingsPath, e.getMessage(), e );
			return Optional.empty();
		}
	}

	private static HxhSettings parseProperties( Properties props ) {
		HxhSettings.Builder builder = HxhSettings.builder();

		readDuration( HxhSettings.KEY_QUICK_VIEW_POLL_INTERVAL, props )
			.ifPresent( builder::quickViewPollInterval );

		readDuration( HxhSettings.KEY_REPORT_POLL_INTERVAL, props )
			.ifPresent( builder::reportPollInterval );

		readDuration( HxhSettings.KEY_REPORT_UPDATE_POLL_INTERVAL, props )
			.ifPresent( builder::reportUpdatePollInterval );

		readDuration( HxhSettings.KEY_FIRMWARE_POLL_INTERVAL, props )
			.ifPresent( builder::firmwarePollInterval );

		readDuration( HxhSettings.KEY_TAKEOVER_DELAY_TIME, props )
			.ifPresent( builder::takeoverDelayTime );

		readDuration( HxhSettings.KEY_REQUEST_TIMEOUT, props )
			.ifPresent( builder::requestTimeout );

		return builder.build();
	}

	/**
	 * Yields a Duration only for a value that parses, after trimming, as a positive long number of
	 * seconds. For example " 30 " gives 30 seconds, while "0", "-5", "1.5", "abc" or a number
	 * beyond the long range each log a warning and give empty. A missing key also gives empty, but
	 * without a warning.
	 */
	private static Optional<Duration> readDuration( String key, Properties props ) {
		Optional<Duration> duration = Optional.empty();
		String timeStr = props.getProperty( key );
		if ( timeStr != null ) {
			try {
				long seconds = Long.parseLong( timeStr.trim() );
				if ( seconds > 0 ) {
					duration = Optional.of( Duration.ofSeconds( seconds ) );
				} else {
					LOGGER.warn( "Invalid {} value '{}': must be positive. Using default.",
						key, timeStr );
				}
			} catch ( NumberFormatException e ) {
				LOGGER.warn( "Invalid {} value '{}': not a number. Using default.",
					key, timeStr );
			}
		}
		return duration;
	}
}
