/*
 * Holds the six timing values of the HxH client as an immutable record that can also be embedded
 * as a JPA value. Values come either from defaults(), which uses the DEFAULT constants, or from a
 * Builder, which starts from the same constants and lets callers override single fields.
 * HxhSettingsLoader fills such a Builder from a properties file, using the KEY constants as
 * property names. takeoverDelay() derives a combined wait from two of the stored fields.
 */
package de.fenbetia.desktopclient.core.hxhapi.settings;

import jakarta.persistence.Embeddable;

import java.time.Duration;

/**
 * Configuration for HxH API polling intervals.
 * Loaded from hxh.properties in configuration directory
 */
@Embeddable
public record HxhSettings(Duration quickViewPollInterval, Duration reportPollInterval, Duration reportUpdatePollInterval,
                          Duration firmwarePollInterval, Duration requestTimeout, Duration takeoverDelayTime) {

	// Default values
	public static final Duration DEFAULT_QUICK_VIEW_POLL_INTERVAL = Duration.ofSeconds(5);
	public static final Duration DEFAULT_REPORT_POLL_INTERVAL = Duration.ofMinutes(10);
	public static final Duration DEFAULT_REPORT_UPDATE_POLL_INTERVAL = Duration.ofSeconds(10);
	public static final Duration DEFAULT_FIRMWARE_POLL_INTERVAL = Duration.ofHours(6);
	public static final Duration DEFAULT_REQUEST_TIMEOUT = Duration.ofSeconds(10);
	public static final Duration DEFAULT_TAKEOVER_DELAY_TIME = Duration.ofMinutes(6);

	// Property keys
	public static final String KEY_QUICK_VIEW_POLL_INTERVAL = "quickview.poll.interval.seconds";
	public static final String KEY_REPORT_POLL_INTERVAL = "report.poll.interval.seconds";
	/**
	 * Additional delay, added to the report poll interval, before a report is taken over.
	 */
	public static final String KEY_TAKEOVER_DELAY_TIME = "report.takeover.delay.seconds";
	public static final String KEY_REPORT_UPDATE_POLL_INTERVAL = "report.update.poll.interval.seconds";
	public static final String KEY_FIRMWARE_POLL_INTERVAL = "firmware.poll.interval.seconds";
	/**
	 * Although this key has no unit in its name, HxhSettingsLoader reads it in whole seconds like
	 * the other keys, so request.timeout=30 yields 30 seconds.
	 */
	public static final String KEY_REQUEST_TIMEOUT = "request.timeout";

	/**
	 * Adds the takeover delay on top of the report poll interval rather than returning it alone.
	 * With the defaults that is 10 minutes plus 6 minutes, so 16 minutes; with
	 * report.poll.interval.seconds=300 it is 11 minutes.
	 */
	public Duration takeoverDelay() {
		return this.reportPollInterval.plus( takeoverDelayTime );
	}

	/**
	 * Creates HxhSettings with default values
	 */
	public static HxhSettings defaults() {
		return new HxhSettings(
			DEFAULT_QUICK_VIEW_POLL_INTERVAL,
			DEFAULT_REPORT_POLL_INTERVAL,
			DEFAULT_REPORT_UPDATE_POLL_INTERVAL,
			DEFAULT_FIRMWARE_POLL_INTERVAL,
			DEFAULT_REQUEST_TIMEOUT,
			DEFAULT_TAKEOVER_DELAY_TIME );
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Builder for creating HxhSettings with optional values
	 */
	public static class Builder {

		/**
		 * Each field starts at its default, so calling build() with no setter calls gives the same
		 * values as defaults().
		 */
		private Duration quickViewPollInterval = DEFAULT_QUICK_VIEW_POLL_INTERVAL;
		private Duration reportPollInterval = DEFAULT_REPORT_POLL_INTERVAL;
		private Duration reportUpdatePollInterval = DEFAULT_REPORT_UPDATE_POLL_INTERVAL;
		private Duration firmwarePollInterval = DEFAULT_FIRMWARE_POLL_INTERVAL;
		private Duration requestTimeout = DEFAULT_REQUEST_TIMEOUT;
		private Duration takeoverDelayTime = DEFAULT_TAKEOVER_DELAY_TIME;

		public Builder takeoverDelayTime( Duration delay ) {
			// A null argument keeps the current value here, whereas the other setters store
			// whatever they are given.
			this.takeoverDelayTime = delay != null ? delay : this.takeoverDelayTime;
			return this;
		}

		public Builder quickViewPollInterval( Duration interval ) {
			this.quickViewPollInterval = interval;
			return this;
		}

		public Builder reportPollInterval( Duration interval ) {
			this.reportPollInterval = interval;
			return this;
		}

		public Builder reportUpdatePollInterval( Duration interval ) {
			this.reportUpdatePollInterval = interval;
			return this;
		}

		public Builder firmwarePollInterval( Duration interval ) {
			this.firmwarePollInterval = interval;
			return this;
		}

		public Builder requestTimeout( Duration timeout ) {
			this.requestTimeout = timeout;
			return this;
		}

		/**
		 * Can be called repeatedly; each call makes a new record from the fields as they stand at
		 * that moment.
		 */
		public HxhSettings build() {
			return new HxhSettings(
				this.quickViewPollInterval,
				this.reportPollInterval,
				this.reportUpdatePollInterval,
				this.firmwarePollInterval,
				this.requestTimeout,
				this.takeoverDelayTime );
		}
	}
}
