/*
 * Gates the job-list storage on the configuration's job data path. Each validation request gets an
 * available or unavailable answer, and an unavailable answer starts a once-per-second directory
 * poll. A saved configuration restarts the poll with its own path, while a later validation
 * request stops the current poll. Each availability action is chained to its cause through
 * followingOn, and each unavailable signal leads to at most one availability action.
 */
package de.fenbetia.desktopclient.job.effect.storage;

import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationUpdateSuccessAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationValidationRequestAction;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reactive safeguard for the job-list storage.
 *
 * Dispatches {@link JobListStorageAvailableAction} if the storage path of the
 * {@link ClientConfiguration} exists, otherwise {@link JobListStorageUnavailableAction}.
 *
 * When unavailable, re-checks the storage by polling the directory every second
 * (1 Hz) and dispatches {@link JobListStorageAvailableAction} as soon as it
 * becomes available - regardless of whether the configuration is still the
 * original or a newly saved one.
 *
 * A newly saved configuration (via {@link ClientConfigurationUpdateSuccessAction})
 * restarts the polling with its storage path; a re-read of the configuration
 * ends the wait.
 */
@Component
public class JobListStorageGateEffects extends EffectCreator {

	public static final String CHECK_STORAGE_ON_VALIDATION_REQUEST = "PHX-4037: Check job list storage availability on validation request";
	public static final String POLL_UNTIL_STORAGE_AVAILABLE = "PHX-4037: Poll until job list storage becomes available";

	private static final Logger LOGGER = LoggerFactory.getLogger(JobListStorageGateEffects.class);

	/** Carries everything the poller needs to validate + re-dispatch on availability. */
	private record AwaitedStorage(String path, ClientConfiguration configuration, Action trigger) {}


	public JobListStorageGateEffects(final Store store) {
		super(store);
	}


	/**
	 * The generated wiring registers this as a post-construct hook, so both effects are created
	 * once per bean.
	 */
	@PostConstruct
	@Override
	public void setup() {
		// 1) Validation flow: a (re-)read of the configuration triggers the storage check.
		createEffect(
			CHECK_STORAGE_ON_VALIDATION_REQUEST,
			() -> actions$.ofType(ClientConfigurationValidationRequestAction.class)
				.filter(action -> Objects.nonNull(action.getEntity()))
				.map(action -> {
					final ClientConfiguration config = action.getEntity();
					final String jobDataPath = config.getJobDataPath();
					// Only a non-empty path that is not a directory counts as unavailable. An
					// empty path skips the filesystem check and ends in the available branch.
					if (!StringUtils.isEmpty(jobDataPath) && !isDirectoryAvailable(jobDataPath)) {
						LOGGER.warn("Job list storage is unavailable: {}", jobDataPath);
						return (Action) new JobListStorageUnavailableAction(jobDataPath, config)
							.followingOn(action);
					}
					// No log line is written for an empty path, but the available action is still
					// sent with it.
					if (StringUtils.isNotEmpty(jobDataPath)) {
						LOGGER.info("Job list storage is available: {}", jobDataPath);
					}
					return (Action) new JobListStorageAvailableAction(jobDataPath, config)
						.followingOn(action);
				})
		);

		// 2) Re-check: poll the unavailable storage once per second and dispatch
		// availability as soon as the directory exists. Also follows a newly saved
		// configuration - the poller below validates the (possibly new) path regardless.
		createEffect(
			POLL_UNTIL_STORAGE_AVAILABLE,
			() -> {
				// A re-read of the configuration ends the wait.
				final Observable<ClientConfigurationValidationRequestAction> configReread$ =
					actions$.ofType(ClientConfigurationValidationRequestAction.class);

				// Saved configurations only re-arm the wait; the new path is validated
				// by the poller itself when it restarts.
				final Observable<AwaitedStorage> configSaved$ =
					actions$.ofType(ClientConfigurationUpdateSuccessAction.class)
						.filter(saved -> Objects.nonNull(saved.getEntity()))
						.filter(saved -> StringUtils.isNotEmpty(saved.getEntity().getJobDataPath()))
						.map(saved -> new AwaitedStorage(saved.getEntity().getJobDataPath(), saved.getEntity(), saved));

				// switchMap drops the wait for an earlier unavailable signal when a new one
				// arrives, so only the latest wait is kept.
				return actions$.ofType(JobListStorageUnavailableAction.class)
					.switchMap(unavailable -> {
						final AwaitedStorage initial =
							new AwaitedStorage(unavailable.path, unavailable.configuration, unavailable);
						// The initial path is polled first, and each later save replaces the
						// running poll through the inner switchMap. takeUntil ends only the
						// current poll on a re-read, so a later save can restart it; take(1) ends
						// the whole wait.
						return Observable.merge(Observable.just(initial), configSaved$)
							.switchMap(awaited -> pollUntilAvailable(awaited).takeUntil(configReread$))
							// A single availability signal is enough.
							.take(1);
					});
			}
		);
	}

	/** Polls the storage once per second and emits an availability action as soon as it exists. */
	private Observable<Action> pollUntilAvailable(final AwaitedStorage awaited) {
		// Tick 0 fires at once, so an existing directory is reported without delay; after that,
		// the tick count equals the seconds elapsed.
		return Observable.interval(0, 1, TimeUnit.SECONDS)
			.doOnNext(tick -> {
				// Point out the ongoing wait every 30 s.
				if (tick > 0 && tick % 30 == 0) {
					// This logs at ticks 30, 60 and so on, so the first note comes after 30 s.
					LOGGER.info("Still waiting for job list storage '{}' ({}s elapsed)", awaited.path, tick);
				}
			})
			.filter(tick -> isDirectoryAvailable(awaited.path))
			.take(1)
			.map(tick -> {
				LOGGER.info("Job list storage became available: {}", awaited.path);
				// take(1) above limits this to once per poll. The trigger is either the
				// unavailable action or the saved-configuration action.
				return (Action) new JobListStorageAvailableAction(awaited.path, awaited.configuration)
					.followingOn(awaited.trigger);
			});
	}

	private boolean isDirectoryAvailable(final String path) {
		// A regular file or a missing path both count as unavailable; a string Path.of cannot
		// parse throws InvalidPathException.
		return Files.isDirectory(Path.of(path));
	}

} //class
