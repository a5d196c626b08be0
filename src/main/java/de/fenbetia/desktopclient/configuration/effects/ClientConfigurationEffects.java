/*
 * Drives the client configuration lifecycle as store effects registered in setup(). Loading the
 * installation configuration initialises the repository and reads the stored configuration. A
 * stored one sets the language and triggers validation of the active integrations, while a missing
 * one falls back to an empty configuration. Validation and write outcomes become success or
 * failure actions, and every failure opens the configuration form. Separately, one shared snapshot
 * stream compares the configuration before and after each action, announcing every real change and
 * writing it unless the triggering action is in the skip set. Emitted actions are linked to their
 * cause with followingOn.
 */
package de.fenbetia.desktopclient.configuration.effects;

import de.fenbetia.depositbox.DirtyWriteException;
import de.fenbetia.desktopclient.configuration.ClientConfigurationChangeService;
import de.fenbetia.desktopclient.configuration.ClientConfigurationRepository;
import de.fenbetia.desktopclient.configuration.ClientConfigurationSelectors;
import de.fenbetia.desktopclient.configuration.ClientConfigurationState;
import de.fenbetia.desktopclient.configuration.ClientConfigurationValidator;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationChangeAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationChangedAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationFormShowAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationIsEmptyAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationUpdateAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationUpdateSuccessAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationValidationFailureAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationValidationSuccessAction;
import de.fenbetia.desktopclient.configuration.actions.InstallationConfigurationLoadedAction;
import de.fenbetia.desktopclient.configuration.dialog.DialogConfig;
import de.fenbetia.desktopclient.core.cable.effect.reject.CableRejectPermanentlyAction;
import de.fenbetia.desktopclient.core.integration.gdt.effect.validate.GdtConfigurationFormValidationAction;
import de.fenbetia.desktopclient.core.integration.hl7.settings.effect.validate.Hl7ConfigurationFormValidationAction;
import de.fenbetia.desktopclient.core.notification.Notification;
import de.fenbetia.desktopclient.core.notification.NotificationSeverity;
import de.fenbetia.desktopclient.core.notification.actions.NotificationAction;
import de.fenbetia.desktopclient.core.notification.actions.NotificationDialogAction;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.core.validation.ValidationProblem;
import de.fenbetia.desktopclient.core.validation.ValidationResult;
import de.fenbetia.desktopclient.job.effect.storage.JobListStorageAvailableAction;
import de.fenbetia.desktopclient.job.effect.storage.JobListStorageUnavailableAction;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ClientConfigurationEffects extends EffectCreator {
	private static final Logger LOGGER = LoggerFactory.getLogger(ClientConfigurationEffects.class);
	public static final String EFFECT_ANNOUNCE_CHANGES =
			"Announce the configuration on ClientConfigurationState change";
	public static final String EFFECT_AUTO_PERSIST =
			"Persist the configuration on ClientConfigurationState change";

	// Actions after which a change in `configurationChanges$` is not auto-persisted
	private static final Set<Class<?>> PERSIST_SKIP_ACTIONS = Set.of(
			ClientConfigurationValidationSuccessAction.class,
			ClientConfigurationValidationFailureAction.class,
			ClientConfigurationUpdateSuccessAction.class,
			JobListStorageUnavailableAction.class
	);

	private final ClientConfigurationValidator clientConfigurationValidator;
	private final ClientConfigurationRepository clientConfigurationRepository;
	private final ClientConfigurationChangeService changeService;

	public ClientConfigurationEffects(
			Store store,
			ClientConfigurationValidator clientConfigurationValidator,
			ClientConfigurationRepository clientConfigurationRepository,
			ClientConfigurationChangeService changeService
	) {
		super(store);
		this.clientConfigurationValidator = clientConfigurationValidator;
		this.clientConfigurationRepository = clientConfigurationRepository;
		this.changeService = changeService;
	}

	@PostConstruct
	@Override
	public void setup() {
		// Initialize ClientConfigurationRepository once the installation configuration is loaded
		createEffect(
				"Initialize ClientConfigurationRepository",
				() -> this.actions$.ofType(InstallationConfigurationLoadedAction.class)
						.flatMap(action -> {
							// Initialize repository with default path
							try {
								// If initialisation fails the effect stops here with a warning
								// dialog and never reads a configuration, so no validation or
								// empty action follows.
								this.clientConfigurationRepository.initDefaultLocation();
							} catch (Exception e) {
								LOGGER.error("Could not initialize ClientConfigurationRepository", e);
								return Observable.just(
										new NotificationDialogAction(
												Notification.builder()
														.message(I18n.$("The configuration for the program could not be read correctly. It may have" +
														           " " +
														           "been created with a newer version. Please contact technical support."))
														.severity(NotificationSeverity.WARN)
														.build()
										)
								);
							}

							// Load ClientConfiguration
							Optional<ClientConfiguration> existingConfiguration =
									this.clientConfigurationRepository.readConfig();
							if (existingConfiguration.isPresent()) {
								ClientConfiguration clientConfiguration = existingConfiguration.get();

								logClientConfigurationValues(clientConfiguration);

								// The stored language is applied as a side effect before any
								// validation action is emitted.
								applyPersistedLanguage(clientConfiguration.getLanguage());

								// Validate the settings of each active integration
								List<Action> validations = new ArrayList<>();
								if (clientConfiguration.isIntegrationActive(IntegrationMode.GDT)) {
									validations.add(
											new GdtConfigurationFormValidationAction(
													clientConfiguration.getGdtSettings()
											)
									);
								}

								if (clientConfiguration.isIntegrationActive(IntegrationMode.HL7)) {
									validations.add(
											new Hl7ConfigurationFormValidationAction(
													clientConfiguration.getHl7Settings()
											)
									);
								}

								return Observable.fromIterable(validations);
							}

							// No stored configuration, so control passes to the
							// empty-configuration effect below.
							return Observable.just(
									new ClientConfigurationIsEmptyAction().followingOn(action)
							);
						})
		);

		// The configuration is empty.
		// We set the configuration data to the default defined in ClientConfiguration and fail validation to show the
		// configuration dialog to the user
		createEffect(
				"ClientConfiguration validation failure when it is empty",
				() -> this.actions$.ofType(ClientConfigurationIsEmptyAction.class)
						.map(action -> {
							// The default-built configuration is always reported as a failure,
							// even when the validator finds no problem, so a missing configuration
							// always leads to the form; the result only supplies the problems to
							// display.
							ClientConfiguration config = ClientConfiguration.builder()
									.build();
							ValidationResult result = this.clientConfigurationValidator.validate(config);
							return new ClientConfigurationValidationFailureAction(config, result).followingOn(action);
						})
		);

		// Validate the ClientConfiguration once the job list storage is available
		createEffect(
				"Validate ClientConfiguration",
				() -> this.actions$.ofType(JobListStorageAvailableAction.class)
						.map(action -> {
							// The storage action carries the configuration to check; a valid
							// result gives a success action, anything else a failure action that
							// opens the form.
							ClientConfiguration config = action.getEntity();
							ValidationResult result = this.clientConfigurationValidator.validate(config);
							if (result.isValid()) {
								return new ClientConfigurationValidationSuccessAction(config).followingOn(action);
							} else {
								return new ClientConfigurationValidationFailureAction(config, result).followingOn(action);
							}
						})
		);

		createEffect(
				"Update ClientConfiguration",
				() -> this.actions$.ofType(ClientConfigurationUpdateAction.class)
						.map(action -> {
							final ClientConfiguration config = action.getEntity();
							try {
								this.changeService.write(config);
								return new ClientConfigurationUpdateSuccessAction(config).followingOn(action);
							} catch (Exception e) {
								LOGGER.error("Could not update ClientConfiguration", e);
								return new ClientConfigurationValidationFailureAction(
										config,
										problemFrom(e)
								)
										.followingOn(action);
							}
						})
		);

		createEffect(
				"Change ClientConfiguration",
				() -> this.actions$.ofType(ClientConfigurationChangeAction.class)
						.map(action -> {
							try {
								// The switch covers only Written and Rejected with no default, so
								// it compiles only while ApplyResult permits just these two cases.
								// A rejection shows the form with the last persisted
								// configuration, not the requested one.
								return switch (this.changeService.apply(action.getEntity(), action.getFields())) {
									case ClientConfigurationChangeService.ApplyResult.Written written ->
											new ClientConfigurationUpdateSuccessAction(written.configuration())
													.followingOn(action);
									case ClientConfigurationChangeService.ApplyResult.Rejected rejected ->
											new ClientConfigurationValidationFailureAction(
													this.changeService.persisted(),
													rejected.problems()
											)
													.followingOn(action);
								};
							} catch (DirtyWriteException | IOException e) {
								// DirtyWriteException and IOException reopen the form with the
								// persisted configuration; any other exception only raises an
								// error notification and emits no form action.
								LOGGER.error("Could not write ClientConfiguration", e);
								return new ClientConfigurationValidationFailureAction(
										this.changeService.persisted(),
										problemFrom(e)
								)
										.followingOn(action);
							} catch (Exception e) {
								LOGGER.error(e.getMessage(), e);
								return new NotificationAction(
										Notification.builder()
												.title(null)
												.message(I18n.$("Saving configuration failed."))
												.severity(NotificationSeverity.ERROR)
												.build()
								)
										.followingOn(action);
							}
						})
		);

		// Every validation failure, from whichever effect, opens the form with a default
		// DialogConfig of 400px by 500px.
		createEffect(
				"Show Form on ClientConfigurationValidationFailureAction",
				() -> this.actions$.ofType(ClientConfigurationValidationFailureAction.class)
						.map(action -> new ClientConfigurationFormShowAction(action.getEntity(),
								DialogConfig.builder()
										.build()
						).followingOn(action))
		);

		// Announce the current configuration whenever it has really changed (by structural equality),
		// from whatever source that action is coming. Observe on io() to run
		// whatever this update does outside the main thread.
		createEffect(
				EFFECT_ANNOUNCE_CHANGES,
				() -> this.configurationChanges$
						.observeOn(Schedulers.io())
						.map(change -> new ClientConfigurationChangedAction(change.current())
								.followingOn(change.action())
						)
		);

		// Persist the configuration whenever it has really changed (by structural equality)
		// Observe on io() to persist on the next available IO thread
		createEffect(
				EFFECT_AUTO_PERSIST,
				() -> this.configurationChanges$
						.observeOn(Schedulers.io())
						.filter(change -> !PERSIST_SKIP_ACTIONS.contains(change.action().getClass()))
						.filter(change -> this.clientConfigurationRepository.isInitialized())
						.flatMap(change -> {
							// Changes that arrive before the repository is initialised are dropped
							// by the filter above, not queued. A successful write emits nothing;
							// only a failure becomes an action, an error notification linked to
							// the triggering action.
							try {
								this.changeService.write(change.current());
								LOGGER.debug(
										"Auto-persisted the client configuration (triggered by {})",
										change.action().type
								);
								return Observable.empty();
							} catch (Exception e) {
								LOGGER.error("Failed to persist the client configuration", e);
								return Observable.just(
										new NotificationAction(
												Notification.builder()
														.message(I18n.$("Saving configuration failed."))
														.severity(NotificationSeverity.ERROR)
														.build()
										)
												.followingOn(change.action())
								);
							}
						})
		);

		createEffect(
				"Persist Permanently Reject Cables",
				() -> {
					// withLatestFrom pairs each reject action with the newest selected
					// configuration, and a reject arriving before the selector has emitted is
					// dropped. The explicit BiFunction cast picks the combiner overload for
					// Pair::of.
					final Observable<ClientConfiguration> config$ = this.store.select(ClientConfigurationSelectors.selectConfig);
					return this.actions$.ofType(CableRejectPermanentlyAction.class)
							.withLatestFrom(
									config$,
						(BiFunction<CableRejectPermanentlyAction, ClientConfiguration, Pair<CableRejectPermanentlyAction, ClientConfiguration>>) Pair::of
					)
							.flatMap(pair -> {
							final CableRejectPermanentlyAction action = pair.getLeft();
							final ClientConfiguration config = pair.getRight();

							// A port already on the blacklist produces no action, so rejecting the
							// same cable twice does not rewrite the configuration. Example: with
							// blacklist [A], rejecting A emits nothing, while rejecting B emits an
							// update whose blacklist contains A and B.
							if (!config.getBlacklistedPorts().contains(action.getSystemPath())) {
							final ClientConfiguration updated = config.with(c -> c.blacklistedPorts(config.getBlacklistedPorts().plus(action.getSystemPath())));
							return Observable.just(new ClientConfigurationUpdateAction(updated).followingOn(action));
						}

							return Observable.empty();
						});
				}
		);
	}

	/**
	 * The previous and the current {@link ClientConfiguration} of the store and the action in between
	 */
	private record Snapshot(ClientConfiguration previous, Action action, ClientConfiguration current) {
	}

	/**
	 * An observable emitting a {@link Snapshot} if the {@link ClientConfiguration} changes
	 */
	private final Observable<Snapshot> configurationChanges$ = Observable.defer(() -> {
				// Inside defer the seed reads the store when each subscription starts, not when
				// the field is initialised; previous and action start as null. The store is
				// already set here because super(store) runs before field initialisers.
				Snapshot seed = new Snapshot(null, null, this.store.getValue(ClientConfigurationState.class)
						.getConfig()
				);
				// scan first emits the seed, then one snapshot per store emission, pairing the
				// last current value with the state read after that emission. skip(1) drops the
				// seed, whose null previous would always pass the filter. The filter keeps only
				// structural changes: a language change from de to en passes, while an action that
				// leaves an equal configuration is dropped. share() lets the announce and persist
				// effects use one scan.
				return this.store.scan(
						seed,
						(acc, action) -> new Snapshot(
								acc.current(),
								action,
								this.store.getValue(ClientConfigurationState.class).getConfig()
						)
				);
			})
			.skip(1)
			.filter(snapshot -> !snapshot.current().equals(snapshot.previous()))
			.share();

	/**
	 * Wraps an exception as a result with one problem that carries its message and an empty
	 * property path and code, so write errors reach the form like validation problems.
	 */
	private static ValidationResult problemFrom(Exception e) {
		return ValidationResult.builder()
				.build()
				.withProblem(ValidationProblem.builder()
						.propertyPath("")
						.message(e.getMessage())
						.code("")
						.build()
				);
	}

	/**
	 * Set the persisted language as default for the UI
	 *
	 * @param languageTag
	 * 		the persisted language tag
	 */
	private void applyPersistedLanguage(String languageTag) {
		I18n.switchLanguage(languageTag);
	}

	/**
	 * Log important client configuration values
	 *
	 * @param clientConfiguration
	 * 		The loaded {@link ClientConfiguration}
	 */
	private void logClientConfigurationValues(ClientConfiguration clientConfiguration) {
		// The text block begins with an empty line, so the table starts on its own line after the
		// log prefix.
		final String template = """

				=== ClientConfiguration Values ===
				| Job data path: {}
				| Report export path: {}
				| UI language: {}
				| IEM cables: {}
				| Blacklisted cables: {}""";

		// Cable port lists are joined with commas, and an empty list logs as an empty value.
		LOGGER.info(
				template,
				clientConfiguration.getJobDataPath(),
				clientConfiguration.getReportExportPath(),
				clientConfiguration.getLanguage(),
				String.join(",", clientConfiguration.getIemCablePorts()),
				String.join(",", clientConfiguration.getBlacklistedPorts())
		);
	}
}
