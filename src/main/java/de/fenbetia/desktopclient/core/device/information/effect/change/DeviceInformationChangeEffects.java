/*
 * Turns raw busy and idle signals for each connection into DeviceSignaledBusyAction and
 * DeviceSignaledIdleAction, delaying the idle side. Signals are grouped by connectionUuid and
 * repeated equal states are dropped. Each state change replaces any pending delayed idle signal.
 * For example, busy at 0 ms, idle at 100 ms and busy again at 500 ms yield two busy actions and no
 * idle one. Without the signal at 500 ms, an idle action follows at 800 ms.
 */
package de.fenbetia.desktopclient.core.device.information.effect.change;

import de.fenbetia.desktopclient.core.device.DeviceClass;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceInformationChangeEffects extends EffectCreator
{

	public static final int IDLE_DEBOUNCE_MILLIS = 700;

	private static final Logger logger = LoggerFactory.getLogger(DeviceInformationChangeEffects.class);

	private final Scheduler idleDebounceScheduler = Schedulers.computation();


	public DeviceInformationChangeEffects(final Store store)
	{
		super(store);
	}


	@Override
	@PostConstruct
	public void setup()
	{
		// Runs after injection, once the store from the constructor is in place.
		createEffect("Device state debounce", this::createDeviceStateEffect);
	}


	private Observable<Action> createDeviceStateEffect()
	{
		// Only the first signal per connection and each later change of busy pass, so repeated
		// idle signals never restart the timer.
		return actions$.ofType(DeviceInformationChangeAction.class)
		               .groupBy(action -> action.connectionUuid)
		               .flatMap(stream -> stream.distinctUntilChanged(action -> action.busy)
		                                        .switchMap(this::routeSignal))
		               .map(this::mapToAction);
	}


	// busy signals pass immediately, idle signals are delayed and dropped if a busy signal follows
	private Observable<DeviceInformationChangeAction> routeSignal(final DeviceInformationChangeAction action)
	{
		return action.busy
				? Observable.just(action)
				: Observable.timer(IDLE_DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS, idleDebounceScheduler)
				            .map(__ -> action);
	}


	private Action mapToAction(final DeviceInformationChangeAction action)
	{
		// Busy actions are always tagged DeviceClass.MOB.
		if (action.busy)
		{
			return new DeviceSignaledBusyAction(action.connectionUuid, DeviceClass.MOB);
		}
		return new DeviceSignaledIdleAction(action.connectionUuid);
	}
}
