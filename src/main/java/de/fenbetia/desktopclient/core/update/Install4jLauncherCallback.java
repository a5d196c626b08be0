/*
 * Receives lifecycle calls for an installer application started through install4j. It logs exit
 * and shutdown, and forwards download progress to the store as
 * ApplicationUpdateProgressChangedAction events.
 */
package de.fenbetia.desktopclient.core.update;

import com.install4j.api.launcher.ApplicationLauncher;

import de.fenbetia.desktopclient.core.update.effect.download.ApplicationUpdateProgressChangedAction;
import de.fenbetia.rx.store.Store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Install4jLauncherCallback implements ApplicationLauncher.Callback {
	private static final Logger LOGGER = LoggerFactory.getLogger(Install4jLauncherCallback.class);
	private Store store;

	public Install4jLauncherCallback(final Store store) {
		this.store = store;
	}

	@Override
	public void exited(int exitValue) {
		LOGGER.info("Installer application exits with value {}.", exitValue);
	}

	@Override
	public void prepareShutdown() {
		LOGGER.info("Installer application will exit.");
	}

	/**
	 * A new listener is created per call, so elapsed times count from that call.
	 */
	@Override
	public ApplicationLauncher.ProgressListener createProgressListener() {
		return new DownloadProgressListenerAdapter();
	}

	/**
	 * An inner class rather than a static one, because percentCompleted dispatches through the
	 * enclosing callback's store.
	 */
	public class DownloadProgressListenerAdapter extends ApplicationLauncher.ProgressListenerAdapter {
		private long downloadAndUpdateStart = System.currentTimeMillis();

		@Override
		public void actionStarted(String id) {
			LOGGER.info("Download action started. id={}, timeElapsed={}", id, System.currentTimeMillis() - downloadAndUpdateStart);
		}

		@Override
		public void percentCompleted(int value) {
			LOGGER.debug("Downloading... {}%, timeElapsed={}", value, System.currentTimeMillis() - downloadAndUpdateStart);
			// Percent values are dispatched unchanged under the message key
			// online.update.download.
			store.dispatch(new ApplicationUpdateProgressChangedAction("online.update.download", value));
		}

		@Override
		public void indeterminateProgress(boolean indeterminateProgress) {
			// Indeterminate phases are only logged; no action reaches the store.
			LOGGER.info("indeterminateProgress={}, timeElapsed={}", indeterminateProgress, System.currentTimeMillis() - downloadAndUpdateStart);
			LOGGER.debug("Intermediate progress.");
		}

	}

}
