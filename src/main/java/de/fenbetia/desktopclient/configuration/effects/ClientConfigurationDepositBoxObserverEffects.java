/*
 * Turns deposit-box events about the client configuration into store actions. Each observer
 * callback pushes its value into its own PublishSubject, and setup() wires each subject to an
 * effect. A removal always becomes an empty-configuration action, while an add or update is first
 * checked for a pending version conflict. A PublishSubject keeps no history, so values pushed
 * before an effect subscribes are lost.
 */
package de.fenbetia.desktopclient.configuration.effects;

import de.fenbetia.depositbox.DepositEventObserver;
import de.fenbetia.depositbox.DepositItem;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationIsEmptyAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationUpdateAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationValidationRequestAction;
import de.fenbetia.desktopclient.core.entity.conflict.ConflictResolutionService;
import de.fenbetia.desktopclient.core.notification.Notification;
import de.fenbetia.desktopclient.core.notification.NotificationSeverity;
import de.fenbetia.desktopclient.core.notification.actions.NotificationDialogAction;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.SharedAction;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ClientConfigurationDepositBoxObserverEffects extends EffectCreator implements DepositEventObserver<ClientConfiguration> {
	private static final Logger LOGGER = LoggerFactory.getLogger(ClientConfigurationDepositBoxObserverEffects.class);
	private final Subject<ClientConfiguration> objectRemoved = PublishSubject.create();
	private final Subject<ClientConfiguration> objectUpdated = PublishSubject.create();
	private final Subject<ClientConfiguration> objectCreated = PublishSubject.create();
	private final ConflictResolutionService conflictResolutionService;

	public ClientConfigurationDepositBoxObserverEffects(Store store, ConflictResolutionService conflictResolutionService) {
		super(store);
		this.conflictResolutionService = conflictResolutionService;
	}

	/**
	 * The lambdas given to ifPresentOrElse run synchronously, so the AtomicReference already holds
	 * an action when Observable.just reads it; it only serves as a holder a lambda may write to.
	 */
	private Observable<SharedAction> resolveConflict(final ClientConfiguration config) {
		final AtomicReference<SharedAction> result = new AtomicReference<>();
		conflictResolutionService.popConfigurationVersionConflict()
				.ifPresentOrElse(c -> {
					LOGGER.warn("File conflict for {} found. Showing user notification.", c.winner());

					// The warning is dispatched straight to the store as a side effect, so the
					// returned stream still emits exactly one action.
					store.dispatch(new NotificationDialogAction(Notification.builder()
							.title(I18n.$("Version conflict"))
							.message(I18n.$("A record with the same version identifier exists multiple times at path {0}. The most recently modified version has been selected as the leading one.",
									c.winner().toAbsolutePath().getParent().toString()))
							.severity(NotificationSeverity.WARN)
							.build()));

					LOGGER.warn("Patching winner {} to new version.", c.winner());
					// On a conflict the incoming configuration is written back through an update
					// action instead of being sent for validation.
					result.set(new ClientConfigurationUpdateAction(config));
				}, () -> result.set(new ClientConfigurationValidationRequestAction(config)));
		return Observable.just(result.get());
	}

	// Map the removed/added/updated ClientConfiguration events to actions
	@Override
	@PostConstruct
	public void setup() {
		// The removed value is ignored; any removal yields a fresh empty action, which the other
		// effects turn into the default configuration and the form.
		createEffect("ClientConfiguration deleted", () -> objectRemoved.map(configuration -> new ClientConfigurationIsEmptyAction()));
		createEffect("ClientConfiguration created", () -> objectCreated.flatMap(this::resolveConflict));
		createEffect("ClientConfiguration updated", () -> objectUpdated.flatMap(this::resolveConflict));
	}

	@Override
	public void onRemoveObject(DepositItem dataItem, ClientConfiguration value) {
		objectRemoved.onNext(value);
	}

	@Override
	public void onUpdateObject(DepositItem dataItem, ClientConfiguration value) {
		objectUpdated.onNext(value);
	}

	@Override
	public void onAddObject(DepositItem dataItem, ClientConfiguration value) {
		objectCreated.onNext(value);
	}
}
