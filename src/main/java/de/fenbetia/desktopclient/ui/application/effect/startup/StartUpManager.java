/*
 * Boots the desktop client from a newly built dependency-injection scope. It announces startup
 * through the store, loads the controller, tray, update, shutdown and properties beans into
 * fields, brings up the UI, and finally reports a completed update as a notification. The fields
 * are set only inside startApplication, so the private UI steps must run after those lookups. Any
 * exception that escapes startup closes the bean scope before it is rethrown, and UI failures are
 * wrapped in FatalApplicationException so that they follow the same path.
 */
package de.fenbetia.desktopclient.ui.application.effect.startup;

import com.install4j.api.launcher.StartupNotification;
import com.teamdev.jxbrowser.engine.InvalidLicenseException;

import de.fenbetia.desktopclient.core.notification.Notification;
import de.fenbetia.desktopclient.core.notification.NotificationSeverity;
import de.fenbetia.desktopclient.core.notification.actions.NotificationAction;
import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.core.update.UpdateService;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.ui.application.ApplicationController;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.ShutDownManager;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.ShutdownHookInstaller;
import de.fenbetia.desktopclient.ui.systemtray.SystemTrayManager;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.BeanScope;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.awt.AWTException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartUpManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(StartUpManager.class);
	/**
	 * Filled from the bean scope during startApplication and null until then, so no other method
	 * here may run before those lookups.
	 */
	private ShutDownManager shutDownManager;
	private SystemTrayManager systemTrayManager;
	private UpdateService updateService;
	private ApplicationPropertiesProvider applicationPropertiesProvider;
	private ApplicationController applicationController;

	/**
	 * Start up the FLOW desktop client application.
	 * The startup procedure is:
	 * 1. install the shutdown hook for the bean scope
	 * 2. start UI (initialize the application controller and build the system tray icon)
	 * 3. show a notification if the application was just updated
	 * If startup fails, the bean scope is closed and the exception is rethrown.
	 */
	public void startApplication() {
		BeanScope beanScope = BeanScope.builder().build();
		
		ShutdownHookInstaller.install(beanScope);
		try {
			// The bean list is built eagerly to form the argument, even when trace logging is off.
			LOGGER.trace(Arrays.toString(beanScope.all().toArray()));
			
			Store store = beanScope.get(Store.class);
			store.dispatch(new ApplicationStartupAction());
			
			this.applicationController = beanScope.get(ApplicationController.class);
			
			this.applicationPropertiesProvider = beanScope.get(ApplicationPropertiesProvider.class);
			this.shutDownManager = beanScope.get(ShutDownManager.class);
			this.systemTrayManager = beanScope.get(SystemTrayManager.class);
			this.updateService = beanScope.get(UpdateService.class);
			
			// Must come after the field assignments above, because startupGUIApplication and
			// logSystemProperties read the controller, shutdown manager, tray manager, update
			// service and properties provider.
			startupGUIApplication(store);
			
			// A true result from the update service leads to a single INFO notification with a
			// translated message, dispatched through the store.
			if(this.updateService.checkAndClearPostUpdateMarker()) {
				store.dispatch(
					new NotificationAction(
						Notification.builder()
							.message(I18n.$("FLOW has been successfully updated!"))
							.severity(NotificationSeverity.INFO)
							.build()
					)
				);
			}
		} catch(Exception e) {
			LOGGER.error("Fatal error during application startup", e);
			// Closes the scope before the exception leaves. The plain rethrow needs no throws
			// clause because the try block can only throw unchecked exceptions.
			beanScope.close();
			throw e;
		}
	}

	private void startupGUIApplication( Store store ) {
		LOGGER.info("Starting application 'Desktop-Client'");
		logSystemProperties();
		try {
			// An invalid JxBrowser license does not propagate. It is logged, shutdown is
			// requested, and the tray, the listeners and the update check are skipped.
			this.applicationController.initialize();
		} catch(InvalidLicenseException e) {
			LOGGER.error("Invalid license detected", e);
			this.shutDownManager.shutdownApplication();
			return;
		}
		
		try {
			systemTrayManager.build();
		} catch(AWTException e) {
			// Wrapping the checked AWTException lets it reach the catch in startApplication, which
			// closes the bean scope.
			throw new FatalApplicationException(e);
		}

		LOGGER.info("Initializing UI finished");
		store.dispatch(new UiInitializedAction());
		LOGGER.debug("Register install4j startup listener...");
		// Registered only after the UI is ready, so the install4j startup listener always has an
		// initialized controller to show the main window.
		StartupNotification.registerStartupListener(s -> applicationController.showMainWindow());
		LOGGER.debug("Register install4j startup listener done.");

		// Sends errors that reach RxJavaPlugins' global handler to ErrorHandler, which logs them.
		RxJavaPlugins.setErrorHandler(new ErrorHandler());
		this.updateService.scheduleInitialUpdateCheck();
	}

	/**
	 * Logs the version, build and pipeline numbers from the application properties, plus OS and
	 * user details from system properties; device.skip.reset falls back to false when unset.
	 */
	private void logSystemProperties() {
		String template = """
			
			=== SystemProperties Values ===
			| Application Version: {} - Build: {} - Pipeline: {}
			| Operating System: {} {} {}
			| user.dir: {}
			| user.home: {}
			| user.name: {}
			| Keep measurements after readout: {}""";
		LOGGER.info(template,
			this.applicationPropertiesProvider.get().getProperty("app.version"),
			this.applicationPropertiesProvider.get().getProperty("app.build.number"),
			this.applicationPropertiesProvider.get().getProperty("app.pipeline.number"),
			this.applicationPropertiesProvider.getSystemProperty("os.name"),
			this.applicationPropertiesProvider.getSystemProperty("os.arch"),
			this.applicationPropertiesProvider.getSystemProperty("os.version"),
			this.applicationPropertiesProvider.getSystemProperty("user.dir"),
			this.applicationPropertiesProvider.getSystemProperty("user.home"),
			this.applicationPropertiesProvider.getSystemProperty("user.name"),
			this.applicationPropertiesProvider.getSystemPropertyAsBool("device.skip.reset", false));
	}
	
	public static class FatalApplicationException extends RuntimeException {

		public FatalApplicationException( Throwable rootCause ) {
			super(rootCause);
		}

		public FatalApplicationException( String cause ) {
			super(cause);
		}
	}
}
