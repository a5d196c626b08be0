/*
 * Starts device communication exactly once, after both the UI and the deposit box have reported
 * that they are initialized, and turns the outcome into a success or failure action on the store.
 * A second effect listens for that failure action and turns it into an error dialog for the user.
 * The two effects share only the action stream: the first emits the failure action, and the second
 * reacts to it.
 */
package de.fenbetia.desktopclient.core.device.manager.effect.start;

import de.fenbetia.desktopclient.core.device.manager.DeviceManager;
import de.fenbetia.desktopclient.core.notification.Notification;
import de.fenbetia.desktopclient.core.notification.NotificationSeverity;
import de.fenbetia.desktopclient.core.notification.actions.NotificationDialogAction;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.job.actions.JobDepositBoxInitializeSuccessAction;
import de.fenbetia.desktopclient.ui.application.effect.startup.UiInitializedAction;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceManagerStartEffects extends EffectCreator {
	public static final String INIT_DEVICE_COMMUNICATION_WHEN_UI_AND_DEPOSITBOX_READY = "Init Device Communication when UI and DepositBox are ready";
	public static final String NOTIFY_ON_DEVICE_MANAGER_START_FAILURE = "Notify user about device manager start failure";

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final DeviceManager deviceManager;

	public DeviceManagerStartEffects(Store store, DeviceManager deviceManager) {
		super(store);
		this.deviceManager = deviceManager;
	}

	@Override
	@PostConstruct
	public void setup() {
		createEffect(INIT_DEVICE_COMMUNICATION_WHEN_UI_AND_DEPOSITBOX_READY, () -> {
			// take(1) on each readiness stream lets zip emit exactly one pair, whichever action
			// arrives first, so start() is never called twice even if either side reports ready
			// again.
			Observable<UiInitializedAction> uiReady$ = actions$.ofType(UiInitializedAction.class).take(1);
			Observable<JobDepositBoxInitializeSuccessAction> depositBoxReady$ = actions$.ofType(JobDepositBoxInitializeSuccessAction.class).take(1);

			// zip waits for one item from each stream; only the UI action is passed on, and its
			// value is ignored because it serves only as the trigger.
			return Observable.zip(uiReady$, depositBoxReady$, (ui, db) -> ui).map(ready -> {
				try {
					deviceManager.start();
					return new DeviceManagerStartSuccessAction();
				} catch (Exception e) {
					logger.error("FlowDeviceManager.start() failed", e);
					return new DeviceManagerStartFailureAction();
				}
			});
		});

		// Every failure action yields one ERROR-severity dialog; the title and message are passed
		// through I18n for translation.
		createEffect(NOTIFY_ON_DEVICE_MANAGER_START_FAILURE, () -> actions$.ofType(DeviceManagerStartFailureAction.class)
				.map(action -> new NotificationDialogAction(
						Notification.builder()
								.title(I18n.$("Device communication unavailable"))
								.message(I18n.$("FLOW could not start device communication. Connected devices will not be detected. Please restart FLOW. If the problem persists, contact IEM technical support."))
								.severity(NotificationSeverity.ERROR)
								.build()
				).followingOn(action))
		);
	}
}
