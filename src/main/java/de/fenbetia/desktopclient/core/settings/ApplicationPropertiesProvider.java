/*
 * Holds the single loaded copy of the application's resource properties and publishes it to the
 * store at startup. Dependency injection calls init once after construction, which loads the
 * resource through the static cache and dispatches an ApplicationPropertyChangedAction carrying
 * it; any failure becomes a fatal startup exception. Callers then receive clones through get or
 * getDisclosable, so entries they put or remove stay out of the shared copy. System properties are
 * read straight from the JVM on each call.
 */
package de.fenbetia.desktopclient.core.settings;

import de.fenbetia.desktopclient.core.settings.effect.change.ApplicationPropertyChangedAction;
import de.fenbetia.desktopclient.ui.application.effect.connect.BridgeEffects;
import de.fenbetia.desktopclient.ui.application.effect.startup.StartUpManager;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.avaje.inject.RequiresBean;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the property file through the class loader instead of file io.
 *
 * Only created when a BridgeEffects bean is present.
 */
@Component
@RequiresBean(BridgeEffects.class)
public class ApplicationPropertiesProvider {
	private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationPropertiesProvider.class);
	public static final String USER_HOME_PROPERTY = "user.home";
	public static final String CURRENT_DIRECTORY_PROPERTY = "user.dir";
	public static final String USER_NAME_PROPERTY = "user.name";
	public static final String OS_ARCH_PROPERTY = "os.arch";
	public static final String OS_NAME_PROPERTY = "os.name";
	public static final String OS_VERSION_PROPERTY = "os.version";
	public static final String JXBROWSER_LICENSEKEY_PROPERTY = "jxbrowser.license-key";
	public static final String APPLICATION_ENVIRONMENT = "app.environment";
	public static final String APPLICATION_VERSION_KEY = "app.version";
	public static final String APPLICATION_PIPELINE_NUMBER_KEY = "app.pipeline.number";
	public static final String APPLICATION_BUILD_NUMBER_KEY = "app.build.number";
	public static final String APPLICATION_MANUFACTURER = "app.manufacturer";
	public static final String APPLICATION_MANUFACTURER_ADDRESS = "app.manufacturer.address";
	public static final String APPLICATION_SOFTWARE_NAME = "app.software.name";
	public static final String APPLICATION_RELEASE_DATE = "app.release.date";
	public static final String DEVICE_COMMUNICATION_VERSION = "device-communication.version";
	/**
	 * Same key text as APPLICATION_VERSION_KEY, so both constants read the same entry.
	 */
	public static final String APPLICATION_VERSION = "app.version";
	public static final String SENTRY_DSN = "sentry.dsn";
	public static final String SENTRY_RELEASE = "sentry.release";
	public static final String DISABLE_SENTRY = "flow.disable.sentry";
	public static final String SENTRY_STARTUP_INTERVAL_SECONDS = "sentry.startup.interval.seconds";
	public static final String DEVICE_SKIP_RESET = "device.skip.reset";
	public static final String BROWSER_CONTAINER_MODE = "flow.browser.container-mode";


	/** Property keys kept by {@link #getDisclosable()}. */
	public static final Set<String> DISCLOSABLE_KEYS = Set.of(
			APPLICATION_SOFTWARE_NAME,
			APPLICATION_MANUFACTURER,
			APPLICATION_MANUFACTURER_ADDRESS,
			APPLICATION_VERSION_KEY,
			APPLICATION_BUILD_NUMBER_KEY,
			APPLICATION_PIPELINE_NUMBER_KEY,
			APPLICATION_RELEASE_DATE,
			DEVICE_COMMUNICATION_VERSION
	);

	private final Store store;
	/**
	 * Static, so the first load is shared by every provider instance and every caller of the
	 * static loader.
	 */
	private static ApplicationProperties applicationProperties;

	public ApplicationPropertiesProvider(Store store) {
        this.store = store;
    }

	public ApplicationProperties get() {
		// Must only be called after a load has filled the static cache; each call returns a fresh
		// copy.
		return (ApplicationProperties) applicationProperties.clone();
	}

	/** Full properties filtered down to {@link #DISCLOSABLE_KEYS}. */
	public ApplicationProperties getDisclosable() {
		return disclosableOnly(get());
	}

	/**
	 * Works on any given instance, not only the cached one. The clone is needed because keySet is
	 * a live view: retainAll removes entries from the backing table, so on source itself it would
	 * strip the shared copy. With app.version and sentry.dsn present, only app.version survives.
	 */
	static ApplicationProperties disclosableOnly(ApplicationProperties source) {
		ApplicationProperties exported = (ApplicationProperties) source.clone();
		exported.keySet().retainAll(DISCLOSABLE_KEYS);
		return exported;
	}

	public String getSystemProperty(String key) {
		return System.getProperty(key);
	}

	public boolean getSystemPropertyAsBool(String propertyName, boolean defaultValue) {
		Validate.notBlank(propertyName);
		String strValue = System.getProperty(propertyName);
		// parseBoolean accepts only "true" in any case, so a set value such as "yes" gives false
		// rather than the default.
		return strValue != null ? Boolean.parseBoolean(strValue) : defaultValue;
	}

	@PostConstruct
	public void init() throws StartUpManager.FatalApplicationException {
		try {
			this.loadApplicationProperties();
			// Dispatches the cached instance itself, not a clone, so reducers see the same object
			// that get copies from.
			store.dispatch(new ApplicationPropertyChangedAction(applicationProperties));
		} catch (Exception e) {
			LOGGER.error("Unable to load application properties {}. Installation may be broken. Exiting application.", ApplicationProperties.FLOW_PROPERTIES_FILENAME);
			// The original exception is kept as the cause; the generated post-construct hook
			// rethrows it wrapped in a RuntimeException.
			throw new StartUpManager.FatalApplicationException(e);
		}
	}

	/**
	 * Loads the default resource name through the static cache.
	 */
	void loadApplicationProperties() throws IOException {
		loadApplicationProperties(ApplicationProperties.FLOW_PROPERTIES_FILENAME);
	}

	/**
	 * Reads the flow properties contained in the resource folder once and keeps them
	 * @return Properties contained in the property file
	 * @throws IOException if reading (parsing) application properties fails
	 */
	public static ApplicationProperties loadApplicationProperties(String propertiesResource) throws IOException {
		// Once the cache is filled, later calls return it and ignore propertiesResource, so asking
		// for another resource after the default load still yields the flow.properties contents.
		if (applicationProperties == null) {
			applicationProperties = new ApplicationProperties(propertiesResource);
			applicationProperties.loadApplicationProperties();
		}
		return applicationProperties;
	}

}
