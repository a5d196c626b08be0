/*
 * Reacts to dispatched actions to check, install and clean up device firmware, and emits result
 * actions back to the store. The check effect turns two triggers into a firmware update state
 * query against the device, using the firmware metadata from the latest HxH state and a locally
 * stored binary. The install effect finds the device by connection UUID in the latest device state
 * and runs the install on an I/O thread. A check that throws emits a corrupt-binary action,
 * another effect turns that into a delete request, and a last effect deletes all stored firmware
 * files and reports success or failure.
 */
package de.fenbetia.desktopclient.core.device.firmware.effect;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.DeviceSelectors;
import de.fenbetia.desktopclient.core.device.DeviceState;
import de.fenbetia.desktopclient.core.device.effect.check.ready.DeviceReadinessGuard;
import de.fenbetia.desktopclient.core.device.effect.read.settings.DeviceReadSettingsSuccessAction;
import de.fenbetia.desktopclient.core.device.firmware.effect.check.DeviceFirmwareBinaryCorruptAction;
import de.fenbetia.desktopclient.core.device.firmware.effect.check.DeviceFirmwareCheckAction;
import de.fenbetia.desktopclient.core.device.firmware.effect.check.DeviceFirmwareUpdateStateAction;
import de.fenbetia.desktopclient.core.device.firmware.effect.delete.DeviceFirmwareDeleteAction;
import de.fenbetia.desktopclient.core.device.firmware.effect.delete.DeviceFirmwareDeleteFailureAction;
import de.fenbetia.desktopclient.core.device.firmware.effect.delete.DeviceFirmwareDeleteSuccessAction;
import de.fenbetia.desktopclient.core.device.firmware.effect.install.DeviceFirmwareInstallAction;
import de.fenbetia.desktopclient.core.device.firmware.effect.install.DeviceFirmwareInstallFailureAction;
import de.fenbetia.desktopclient.core.device.firmware.effect.install.DeviceFirmwareInstallSuccessAction;
import de.fenbetia.desktopclient.core.device.manager.DeviceManager;
import de.fenbetia.desktopclient.core.hxhapi.HxhSelectors;
import de.fenbetia.desktopclient.core.hxhapi.HxhState;
import de.fenbetia.desktopclient.core.hxhapi.firmware.FirmwareMetadata;
import de.fenbetia.desktopclient.core.hxhapi.firmware.HxhFirmwareStorageService;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.nio.file.Path;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceFirmwareEffects extends EffectCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceFirmwareEffects.class);

    /**
     * Runs the device calls for update state checks and installs.
     */
    private final DeviceManager deviceManager;
    /**
     * Resolves the local binary path from firmware metadata and deletes stored firmware files.
     */
    private final HxhFirmwareStorageService firmwareStorageService;

    public DeviceFirmwareEffects(
            Store store,
            DeviceManager deviceManager,
            HxhFirmwareStorageService firmwareStorageService) {
        super(store);
        this.deviceManager = deviceManager;
        this.firmwareStorageService = firmwareStorageService;
    }

    /**
     * Runs once after injection; every effect reads the inherited actions$ stream, so it relies on
     * the constructor having passed the store to the superclass.
     */
    @Override
    @PostConstruct
    public void setup() {

        // Shared by the check and install effects; only its latest value is read, at the moment a
        // trigger arrives.
        Observable<HxhState> hxhState$ = store.select(HxhSelectors.selectState);

        // The automatic trigger skips devices that already hold measurements: a settings read
        // reporting 3 measurements produces nothing, while a count of 0 on a ready device goes on.
        // An explicit check action always goes on. Each trigger is paired with its action so the
        // result can follow on from it.
        createEffect("Evaluate firmware update state", () -> {
            // Trigger 1: settings read on a ready device without measurements
            // Trigger 2: explicit check requested
            Observable<Pair<Device, Action>> triggers = Observable.merge(
                    actions$.ofType(DeviceReadSettingsSuccessAction.class)
                            .filter(a -> a.device.getDeviceInformation().getMeasurementCount().intValue() == 0)
                            .filter(a -> DeviceReadinessGuard.isReady(a.device.getDeviceInformation()))
                            .map(a -> Pair.<Device, Action>of(a.device, a)),
                    actions$.ofType(DeviceFirmwareCheckAction.class)
                            .map(a -> Pair.<Device, Action>of(a.device, a))
            );

            // withLatestFrom drops triggers that arrive before the HxH state has emitted at all,
            // and the filter drops those whose state has no firmware metadata.
            return triggers
                    .withLatestFrom(hxhState$, (trigger, hxhState) -> Triple.of(trigger.getLeft(), trigger.getRight(), hxhState))
                    .filter(data -> data.getRight().getFirmwareMetadata() != null)
                    .flatMap(data -> {
                        Device device = data.getLeft();
                        Action triggerAction = data.getMiddle();
                        HxhState hxhState = data.getRight();
                        FirmwareMetadata fwMetadata = hxhState.getFirmwareMetadata();

                        // Get local firmware file path
                        Path fwBinaryPath = firmwareStorageService.resolveLocalFirmwarePath(fwMetadata);

                        // File must exist before calling the update state endpoint
                        if (fwBinaryPath == null || !fwBinaryPath.toFile().exists()) {
                            // Empty means no result action is dispatched for this trigger.
                            return Observable.empty();
                        }

                        try {
                            // The try covers exceptions thrown by the firmwareUpdateState call
                            // itself. A result with updatePossible true and critical false becomes
                            // an update state action carrying the device's connection UUID, true
                            // and false.
                            return deviceManager.firmwareUpdateState(device, fwMetadata, fwBinaryPath.toString())
                                    .map(state -> (Action) new DeviceFirmwareUpdateStateAction(
                                            device.getConnectionUuid(),
                                            state.updatePossible(),
                                            state.critical()
                                    ).followingOn(triggerAction))
                                    .onErrorReturn(e -> {
                                        LOGGER.warn("Firmware update check failed: {}", e.getMessage());
                                        return (Action) new DeviceFirmwareBinaryCorruptAction().followingOn(triggerAction);
                                    })
                                    .toObservable();
                        } catch (Exception e) {
                            LOGGER.warn("Firmware update check failed: {}", e.getMessage());
                            // Starts the delete chain below, which removes all stored firmware
                            // files.
                            return Observable.just((Action) new DeviceFirmwareBinaryCorruptAction().followingOn(triggerAction));
                        }
                    });
        });

        Observable<DeviceState> deviceState$ = store.select(DeviceSelectors.selectState);

        // Each install request is combined with the latest HxH and device states; it is dropped if
        // either state has not emitted yet.
        createEffect("Firmware install", () -> actions$.ofType(DeviceFirmwareInstallAction.class)
                .withLatestFrom(hxhState$, deviceState$, Triple::of)
                .observeOn(Schedulers.io())
                .flatMap(triple -> {
                    DeviceFirmwareInstallAction action = triple.getLeft();
                    HxhState state = triple.getMiddle();
                    DeviceState deviceState = triple.getRight();

                    String connectionUuid = action.connectionUuid;
                    Device device = deviceState.find(connectionUuid).orElse(null);

                    // A connection UUID missing from the device state ends in a failure action
                    // instead of an install.
                    if (device == null) {
                        return Observable.just((Action) new DeviceFirmwareInstallFailureAction(connectionUuid).followingOn(action));
                    }

                    Path binaryPath = firmwareStorageService.resolveLocalFirmwarePath(state.getFirmwareMetadata());
                    // Unlike the check, a missing binary here is reported as a failure, not
                    // skipped silently.
                    if (binaryPath == null || !binaryPath.toFile().exists()) {
                        return Observable.just((Action) new DeviceFirmwareInstallFailureAction(connectionUuid).followingOn(action));
                    }

                    LOGGER.info("Starting firmware install on device {}, binary={}", connectionUuid, binaryPath.getFileName());

                    return deviceManager.firmwareInstall(device, binaryPath.toString())
                            .map(result -> {
                                LOGGER.info("Firmware install completed on device {}: {} -> {}", connectionUuid, result.oldFirmware(), result.newFirmware());
                                return (Action) new DeviceFirmwareInstallSuccessAction(connectionUuid, result.oldFirmware(), result.newFirmware())
                                        .followingOn(action);
                            })
                            .onErrorReturn(e -> {
                                LOGGER.error("Firmware install failed on device {}: {}", connectionUuid, e.getMessage(), e);
                                return new DeviceFirmwareInstallFailureAction(connectionUuid).followingOn(action);
                            })
                            .toObservable();
                }));

        // Touches no files itself; it turns each corrupt-binary report into one delete request.
        createEffect("Corrupt firmware triggers delete", () -> actions$.ofType(DeviceFirmwareBinaryCorruptAction.class)
                .map(action -> new DeviceFirmwareDeleteAction().followingOn(action))
        );

        createEffect("Delete firmware files", () -> actions$.ofType(DeviceFirmwareDeleteAction.class)
                .observeOn(Schedulers.io())
                .map(action -> {
                    // Catching inside map matters: an exception escaping map would end this
                    // effect's stream, and later delete requests would go unhandled.
                    try {
                        LOGGER.info("Deleting firmware files");
                        firmwareStorageService.deleteAllFirmwareFiles();
                        return (Action) new DeviceFirmwareDeleteSuccessAction().followingOn(action);
                    } catch (Exception e) {
                        LOGGER.error("Failed to delete firmware files: {}", e.getMessage(), e);
                        return (Action) new DeviceFirmwareDeleteFailureAction().followingOn(action);
                    }
                })
        );
    }

}
