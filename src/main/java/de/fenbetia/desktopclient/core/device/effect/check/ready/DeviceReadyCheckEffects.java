/*
 * Registers two reactive effects after the bean is constructed. The first turns each successful
 * settings read of an ECG device into a Ready or NotReady action. The second polls every second
 * and dispatches a settings read for each HEART X device the guard judges not ready. Together they
 * form a loop: as long as the stored device information reports a HEART X device not ready, it is
 * re-read each second, and each successful read yields another readiness action.
 */
package de.fenbetia.desktopclient.core.device.effect.check.ready;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.DeviceClass;
import de.fenbetia.desktopclient.core.device.DeviceState;
import de.fenbetia.desktopclient.core.device.effect.read.settings.DeviceReadSettingsAction;
import de.fenbetia.desktopclient.core.device.effect.read.settings.DeviceReadSettingsSuccessAction;
import de.fenbetia.desktopclient.core.device.information.ecg.ECGDeviceInformation;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Effects that surface HEART X readiness to the rest of the app.
 *
 * <ul>
 *     <li>{@link #ECG_READINESS_TRANSITION_DETECTOR} — watches
 *         {@link DeviceReadSettingsSuccessAction} and, for ECG devices,
 *         emits {@link DeviceReadyAction} or {@link DeviceNotReadyAction}
 *         depending on the current readiness.</li>
 *     <li>{@link #ECG_NOT_READY_FAST_READ} — every second, re-read the
 *         settings of each HEART X device that is NOT ready.</li>
 * </ul>
 */
@Component
public class DeviceReadyCheckEffects extends EffectCreator {

    /**
     * The text of these constants is only passed as the effect name to createEffect.
     */
    public static final String ECG_READINESS_TRANSITION_DETECTOR =
            "GIVEN DeviceReadSettingsSuccess THEN emit DeviceNotReady/Ready on transition";

    public static final String ECG_NOT_READY_FAST_READ =
            "GIVEN ECG device not ready THEN re-read settings every second";

    public DeviceReadyCheckEffects(final Store store) {
        super(store);
    }

    @PostConstruct
    @Override
    public void setup() {

        createEffect(ECG_READINESS_TRANSITION_DETECTOR,
                () -> actions$.ofType(DeviceReadSettingsSuccessAction.class)
                        .flatMap(action -> {
                            final Device device = action.device;
                            // Null devices and non-ECG devices produce nothing, so readiness
                            // actions arise only from ECG reads.
                            if (device == null || !(device.getDeviceInformation() instanceof ECGDeviceInformation)) {
                                return Observable.empty();
                            }
                            final String uuid = device.getConnectionUuid();
                            // One action is emitted per successful read, whatever the previous
                            // readiness was, and it is chained to the triggering read via
                            // followingOn.
                            return Observable.just(DeviceReadinessGuard.isReady(device.getDeviceInformation())
                                    ? new DeviceReadyAction(uuid).followingOn(action)
                                    : new DeviceNotReadyAction(uuid).followingOn(action));
                        }));

        // The first tick comes after one second, then one tick every second. Each tick reads the
        // current DeviceState snapshot rather than reacting to changes.
        createEffect(ECG_NOT_READY_FAST_READ,
                () -> Observable.interval(1, 1, TimeUnit.SECONDS)
                        .flatMap(tick -> {
                            final DeviceState state = store.getValue(DeviceState.class);
                            // Selection is by HEART X device class, not by information type, so a
                            // HEART X device with no device information also counts as not ready
                            // and is re-read. For example, three devices with one in
                            // POWER_ON_SELF_TEST give one read action on this tick; an empty list
                            // emits nothing.
                            final List<DeviceReadSettingsAction> list = state.getDevicesByDeviceClass(DeviceClass.HEARTX)
                                    .stream()
                                    .filter(d -> !DeviceReadinessGuard.isReady(d.getDeviceInformation()))
                                    .map(DeviceReadSettingsAction::new)
                                    .toList();
                            return Observable.fromIterable(list);
                        }));
    }
}
