/*
 * Keeps the store supplied with HxH settings, both once the installation configuration is known
 * and later whenever the settings file changes. When InstallationConfigurationLoadedAction
 * arrives, the first effect makes the hxh directory below the flow configuration directory and
 * starts a polling watcher on it. It then emits either HxhSettingsFileDetectedAction or a success
 * action carrying defaults. The second effect loads the file for each detected action, whether it
 * comes from startup or from the watcher, and answers with HxhSettingsLoadSuccessAction. Watcher
 * callbacks run outside the action stream and dispatch to the store directly.
 */
package de.fenbetia.desktopclient.core.hxhapi.settings.effect.load;

import de.fenbetia.commons.io.watcher.PollingDirectoryWatcher;
import de.fenbetia.desktopclient.configuration.actions.InstallationConfigurationLoadedAction;
import de.fenbetia.desktopclient.core.hxhapi.settings.HxhSettings;
import de.fenbetia.desktopclient.core.hxhapi.settings.HxhSettingsLoader;
import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Side effect that loads HxH settings on startup and watches for changes to the settings file.
 *
 * <p>The settings file must be located at {@code hxh/hxh.properties} in the flow configuration directory.
 *
 * <p>Default polling intervals are used if:
 * <ul>
 *   <li>No settings file exists at startup
 *   <li>The settings file is deleted at runtime
 * </ul>
 */
@Component
public class HxhSettingsEffects extends EffectCreator {

	private static final Logger LOGGER = LoggerFactory.getLogger( HxhSettingsEffects.class );

	private static final String HXH_CONFIG_DIR = "hxh";
	private static final String SETTINGS_FILE_NAME = "hxh.properties";
	private static final long POLLING_INTERVAL_MS = 5000;

	private final FileUtils fileUtils;
	/**
	 * Assigned only in startFileWatcher, which runs once a configuration action has arrived and
	 * first stops the previous watcher.
	 */
	private PollingDirectoryWatcher directoryWatcher;

	public HxhSettingsEffects( Store store, FileUtils fileUtils ) {
		super( store );
		this.fileUtils = fileUtils;
	}

	@PostConstruct
	@Override
	public void setup() {
		createEffect( "Load HxH Settings on Startup",
			() -> this.actions$.ofType( InstallationConfigurationLoadedAction.class )
				.flatMap( action -> {
					// Resolved from FileUtils each time an action is handled, so it follows the
					// flow configuration directory as it is at that moment.
					Path settingsDir = this.getSettingsDirectory();
					Path settingsFile = settingsDir.resolve( SETTINGS_FILE_NAME );

					try {
						// Create directory if it doesn't exist
						Files.createDirectories( settingsDir );

						// Start file watcher before attempting to load (to be ready for file creation)
						this.startFileWatcher( settingsDir );

						if ( Files.exists( settingsFile ) ) {
							LOGGER.info( "HxH settings file found at startup: {}", settingsFile );
							return Observable.just( new HxhSettingsFileDetectedAction( settingsFile.toString() )
								.followingOn( action ) );
						} else {
							LOGGER.info( "No HxH settings file found at {}. Using defaults.", settingsFile );
							HxhSettings defaults = HxhSettings.defaults();
							return Observable.just( new HxhSettingsLoadSuccessAction( defaults )
								.followingOn( action ) );
						}
					} catch ( IOException e ) {
						LOGGER.error( "Failed to start HxH settings file watcher", e );
						// A failure to create the directory or to start the watcher emits nothing,
						// so no settings action follows this configuration action.
						return Observable.empty();
					}
				} )
				// The store removes its effects when it is disposed; the watcher ends with them.
				.doOnDispose( this::stopFileWatcher ) );

		createEffect( "Handle HxH Settings File Detected",
			() -> this.actions$.ofType( HxhSettingsFileDetectedAction.class )
				.map( action -> {
					Path settingsFile = Path.of( action.filePath );
					LOGGER.debug( "Processing HxH settings file: {}", settingsFile );

					Optional<HxhSettings> loaded = HxhSettingsLoader.load( settingsFile );
					// A missing file, or one whose reading fails, leads to defaults, so every
					// detected action is answered with a success action.
					HxhSettings settings = loaded.orElse( HxhSettings.defaults() );

					LOGGER.info( "HxH settings loaded. Quick View: {}s, Report: {}s",
						settings.quickViewPollInterval().toSeconds(),
						settings.reportPollInterval().toSeconds() );

					return new HxhSettingsLoadSuccessAction( settings ).followingOn( action );
				} ) );
	}

	Path getSettingsDirectory() {
		return this.fileUtils.getFlowConfigurationDirectory()
			.resolve( HXH_CONFIG_DIR );
	}

	private void startFileWatcher( Path directory ) throws IOException {
		this.stopFileWatcher();
		this.directoryWatcher = new PollingDirectoryWatcher();
		this.directoryWatcher
			.pollingInterval( POLLING_INTERVAL_MS )
			.setFileCreatedConsumer( this::onFileCreatedOrModified )
			.setFileModifiedConsumer( this::onFileCreatedOrModified )
			.setFileDeletedConsumer( this::onFileDeleted )
			.startWatching( directory );

		LOGGER.info( "Started HxH settings file watcher on {} with {}ms interval", directory, POLLING_INTERVAL_MS );
	}

	private void stopFileWatcher() {
		if ( this.directoryWatcher != null ) {
			try {
				this.directoryWatcher.stopWatching();
			} catch ( IOException e ) {
				LOGGER.warn( "Failed to stop HxH settings file watcher", e );
			}
			this.directoryWatcher = null;
		}
	}

	private void onFileCreatedOrModified( Path file ) {
		// Only the exact name hxh.properties triggers a reload; other files in the watched
		// directory are ignored. Creation and modification are handled alike.
		if ( file.getFileName()
			.toString()
			.equals( SETTINGS_FILE_NAME ) ) {
			LOGGER.info( "HxH settings file detected: {}", file );
			this.store.dispatch( new HxhSettingsFileDetectedAction( file.toString() ) );
		}
	}

	private void onFileDeleted( Path file ) {
		if ( file.getFileName()
			.toString()
			.equals( SETTINGS_FILE_NAME ) ) {
			LOGGER.info( "HxH settings file deleted: {}. Using defaults.", file );
			// Deleting the file resets every value to its default at once, without reading
			// anything.
			this.store.dispatch( new HxhSettingsLoadSuccessAction( HxhSettings.defaults() ) );
		}
	}
}
