/*
 * Wraps the install4j runtime for the update flow. It checks an update URL for a descriptor and
 * launches a background installer application, whose progress reaches the store through an
 * Install4jLauncherCallback. It also runs an update that is already scheduled. Whether the update
 * feature is available is decided once, when the singleton is built, by the presence of the
 * installer parameters file; afterwards it can only be switched off.
 */
package de.fenbetia.desktopclient.core.update;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.update.ApplicationDisplayMode;
import com.install4j.api.update.UpdateChecker;
import com.install4j.api.update.UpdateDescriptor;
import com.install4j.runtime.installer.helper.InstallerUtil;

import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.rx.store.Store;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class Install4JFacade {

	public static final String I4JPARAMS_CONF_FILENAME = "i4jparams.conf";

	private static final Logger LOGGER = LoggerFactory.getLogger(Install4JFacade.class);
	private final Store store;

	/**
	 * If the installer parameters file can be found, flag the update feature as enabled.
	 */
	private boolean install4jEnabled = InstallerUtil.getInstallerFile(I4JPARAMS_CONF_FILENAME).exists();

	@Inject
	public Install4JFacade(final Store store) {
		this.store = store;
	}

	/**
	 * The returned callback is the one handed to install4j, so its listener dispatches download
	 * progress to the injected store; the installer's own log goes via a system property to
	 * flow-install4j.log in the application log directory.
	 */
	public Install4jLauncherCallback launch(final String backgroundInstallerID) throws IOException {
		final Install4jLauncherCallback callback = new Install4jLauncherCallback(store);
		// Place Install4J logs in the application log directory.

		Path install4jLogPath = new FileUtils().getLogDirPath().resolve("flow-install4j.log");

		ApplicationLauncher.launchApplication(
				backgroundInstallerID,
				new String[]{"-Dinstall4j.log=" + install4jLogPath},
				true,
				callback
		);
		return callback;
	}

	public UpdateDescriptor getUpdateDescriptor(final String updateUrl) throws UpdateCheckFailedException {
		// Cancellation and I/O failure are folded into one checked exception that keeps the
		// cause's message, so callers handle a single type.
		try {
			return UpdateChecker.getUpdateDescriptor(updateUrl, ApplicationDisplayMode.GUI);
		} catch (UserCanceledException | IOException e) {
			// The update check was canceled or failed.
			throw new UpdateCheckFailedException(e.getMessage(), e);
		}
	}

	public boolean updateFeatureEnabled() {
		return install4jEnabled;
	}

	/**
	 * Nothing in this class sets the flag back to true.
	 */
	public void disableUpdateFeature() {
		this.install4jEnabled = false;
	}

	public boolean isUpdateScheduled() {
		return UpdateChecker.isUpdateScheduled();
	}

	/**
	 * Executes the scheduled update, if there is one.
	 *
	 * @return was update scheduled
	 */
	public boolean executeUpdate() {
		LOGGER.trace("executeUpdate start");
		boolean result;
		// Checking first makes the method return false and log an error instead of asking
		// install4j to run an update that is not pending.
		if (UpdateChecker.isUpdateScheduled()) {
			// The updater is started in quiet mode with a splash text and alerts enabled.
			UpdateChecker.executeScheduledUpdate(Arrays.asList("-q", "-splash", "Updating Flow ...", "-alerts"), true, null);
			result = true;
		} else {
			LOGGER.error("Execute update called, but no update is scheduled.");
			result = false;
		}
		LOGGER.trace("executeUpdate end");
		return result;
	}

	public static class UpdateCheckFailedException extends Exception {

		public UpdateCheckFailedException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
