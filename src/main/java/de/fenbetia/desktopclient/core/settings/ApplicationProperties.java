/*
 * Loads a key-value resource from the classpath into a Properties subclass and adds typed lookups
 * on top of it. The resource path is fixed at construction, loadApplicationProperties must run
 * before any getter sees entries, and the numeric getters return the caller's fallback instead of
 * throwing when a key is absent or unparsable.
 */
package de.fenbetia.desktopclient.core.settings;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Properties;

/**
 * Class that contains method to read out the entries of flow.properties (a configuration file in the resource folder)
 * and extract configuration information. This configuration information can then be used to configure and customize the
 * application.
 *
 */
public class ApplicationProperties extends Properties {
	public static final String FLOW_PROPERTIES_FILENAME = "flow.properties";
	private final String applicationPropertiesPath;

	public ApplicationProperties(String resourcePath) {
		this.applicationPropertiesPath = resourcePath;
	}

	public void loadApplicationProperties() throws IOException {
		try (InputStream flowPropertiesInputStream = Thread.currentThread()
				.getContextClassLoader()
				.getResourceAsStream(applicationPropertiesPath)) {
			this.load(flowPropertiesInputStream);
		}
	}

	public boolean isOfficialRelease() {
		return getProperty("app.version").endsWith("RELEASE");
	}

	public Number getNumberProperty(String key, Number fallback) {
		String value = getProperty(key);
		if (value == null) {
			return fallback;
		}
		try {
			// Parses with the root locale's number format, so the dot is the decimal separator in
			// every default locale, and stops at the first character it cannot use, so "12abc"
			// yields 12; the result may be a Long or a Double depending on the text.
			return NumberFormat.getInstance(Locale.ROOT).parse(value);
		} catch (ParseException e) {
			return fallback;
		}
	}

	public long getLongProperty(String key, long fallback) {
		try {
			// A missing key passes null to parseLong, and the resulting NumberFormatException
			// falls into the same catch as malformed text such as "1.5".
			return Long.parseLong(getProperty(key));
		} catch (Exception e) {
			return fallback;
		}
	}


}
