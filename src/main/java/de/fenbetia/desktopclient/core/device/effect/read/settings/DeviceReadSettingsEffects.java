/*
 * Reads exam settings from devices through DeviceManager and decides what follows. An explicit
 * DeviceReadSettingsAction leads to a success or failure action, and a failure becomes an error
 * dialog. A success is matched against the job store by the device's reference token. A match
 * relates the device to an updated job; otherwise a device with measurements is reported either as
 * having an unknown job or as holding a too-short recording. Separately, a one-minute timer starts
 * background reads for every HEARTX device, and their errors are only logged so the timer stream
 * keeps running.
 */
package de.fenbetia.desktopclient.core.device.effect.read.settings;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.DeviceClass;
import de.fenbetia.desktopclient.core.device.DeviceSelectors;
import de.fenbetia.desktopclient.core.device.effect.check.ready.DeviceReadinessGuard;
import de.fenbetia.desktopclient.core.device.effect.prepare.DeviceRelatesToJobAction;
import de.fenbetia.desktopclient.core.device.information.DeviceInformation;
import de.fenbetia.desktopclient.core.device.information.ecg.ECGDeviceInformation;
import de.fenbetia.desktopclient.core.device.manager.DeviceManager;
import de.fenbetia.desktopclient.core.notification.Notification;
import de.fenbetia.desktopclient.core.notification.NotificationSeverity;
import de.fenbetia.desktopclient.core.notification.actions.NotificationDialogAction;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.job.JobSelectors;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.workflow.JobGuards;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceReadSettingsEffects extends EffectCreator {

    /**
     * Public constant naming the timer effect below.
     */
    public static final String ECG_PERIODIC_READ_SETTINGS = "GIVEN ECG DeviceConnected THEN update deviceInformation every minute";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final DeviceManager deviceManager;

    public DeviceReadSettingsEffects(final Store store, final DeviceManager deviceManager) {
        super(store);

        this.deviceManager = deviceManager;
    }

    /**
     * The DI builder calls this once after construction; each createEffect call registers one
     * independent stream built by its supplier.
     */
    @Override
    @PostConstruct
    public void setup() {
        this.createEffect("Read Settings", () -> {
            return this.actions$
                    .ofType(DeviceReadSettingsAction.class)
                    .flatMap(action -> {
                        // Exceptions thrown synchronously by readSettings become a
                        // DeviceReadSettingsFailureAction keyed by the device's connection UUID
                        // instead of reaching the outer stream.
                        try {
                            return deviceManager
                                    .readSettings(action.device)
                                    .<Action>map(result -> new DeviceReadSettingsSuccessAction(result.device(), result.examSettings()).followingOn(action))
                                    .onErrorReturn(e -> new DeviceReadSettingsFailureAction(action.getDevice().getConnectionUuid()).followingOn(action))
                                    .toObservable();
                        } catch (Exception e) {
                            return Observable.just(new DeviceReadSettingsFailureAction(action.getDevice().getConnectionUuid()).followingOn(action));
                        }
                    });
        });

        this.createEffect(ECG_PERIODIC_READ_SETTINGS, () -> {
            final var deviceState$ = this.store.select(DeviceSelectors.selectState);

            // The first tick fires one minute after subscription, then every minute.
            // withLatestFrom drops ticks until the device state has emitted at least once, and
            // each tick uses the newest state.
            return Observable
                    .interval(1, 1, TimeUnit.MINUTES)
                    .withLatestFrom(deviceState$, Pair::of)
                    .flatMap(pair -> {
                        // Builds one refresh action per HEARTX device: three such devices give
                        // three actions per tick, and none gives an empty list with no emission.
                        final var value = pair.getRight()
                                .getDevicesByDeviceClass(DeviceClass.HEARTX)
                                .stream()
                                .map(PeriodicDeviceStatusRefreshAction::new)
                                .toList();

                        return Observable.fromIterable(value);
                    });
        });

        this.createEffect("Read Battery", () -> {
            return this.actions$
                    .ofType(PeriodicDeviceStatusRefreshAction.class)
                    .flatMap(action -> {
                        // Errors signalled by the read are logged at debug level and replaced by
                        // an empty stream, and synchronous throws are logged at warn. Either way
                        // no error reaches flatMap, which would otherwise end the once-per-minute
                        // refresh for all devices.
                        try {

                            return deviceManager
                                    .readSettings(action.device)
                                    .map(result -> new PeriodicDeviceStatusRefreshSuccessAction(result.device(), result.examSettings()).followingOn(action))
                                    .toObservable()
                                    // silently failing here
                                    .onErrorResumeNext(e -> {
                                        logger.debug("Failed to read Battery settings", e);
                                        return Observable.empty();
                                    });
                        } catch (Exception e) {
                            logger.warn("Failed to read Battery settings", e);
                            return Observable.empty();
                        }
                    });
        });

        // Every read failure produces the same error dialog; the connection UUID carried by the
        // action is not used in the message.
        this.createEffect("Read Settings failed", () -> {
            return this.actions$
                    .ofType(DeviceReadSettingsFailureAction.class)
                    .map(action ->
                            new NotificationDialogAction(
                                    Notification.builder()
                                            .message(I18n.$("Failed to read settings from the device. Please connect the device again after checking for low batteries. If the problem persists please contact IEM technical support for assistance."))
                                            .severity(NotificationSeverity.ERROR)
                                            .build()));
        });

        this.createEffect(
                "GIVEN ReadSettingsSuccess WHEN matching Job for DeviceInformation is present THEN DeviceRelatesToJob",
                () -> {
                    final var jobState$ = this.store.select(JobSelectors.selectState);
                    final var actions$ = this.store.ofType(DeviceReadSettingsSuccessAction.class);

                    // withLatestFrom pairs each success with the current job state and drops
                    // successes that arrive before the job state has emitted.
                    return actions$
                            .withLatestFrom(jobState$, Pair::of)
                            .flatMap(data -> {
                                final DeviceReadSettingsSuccessAction action = data.getLeft();

                                final var device = action.device;
                                final var examSettings = action.examSettings;

                                final var deviceInformation = device.getDeviceInformation();

                                // Devices whose information fails the readiness guard produce no
                                // follow-up at all.
                                if (!DeviceReadinessGuard.isReady(deviceInformation)) {
                                    return Observable.empty();
                                }

                                final JobState jobState = data.getRight();

                                final String referenceToken = deviceInformation.getReferenceToken();
                                // The lookup is by the reference token that the device reports.
                                final Optional<Job> match = jobState.findJobForReferenceToken(referenceToken);
                                if (match.isPresent()) {
                                    //  SCENARIO: the device holds valid exam settings for a known job available in the store.
                                    final Job relatedJob = match.get();

                                    // The job passed on is the result of with(), carrying the exam
                                    // settings just read from the device.
                                    final Job updatedJob = relatedJob.with(j -> j.examSettings(examSettings));
                                    final Action nextAction = new DeviceRelatesToJobAction(device, updatedJob)
                                            .followingOn(action);

                                    return Observable.just(nextAction);
                                } else if (this.hasMeasurements(deviceInformation)) {

                                    //  SCENARIO: this is an uploaded device with measurements available and unknown Job.
                                    if (JobGuards.isRecordingLongEnough(device)) {
                                        final Action nextAction = new DeviceWithUnknownJobAction(device, examSettings).followingOn(action);
                                        return Observable.just(nextAction);
                                    } else {
                                        // No job exists for a too-short recording, so null is
                                        // passed. The record time comes from the ECG information:
                                        // 12 recorded minutes are reported as 12, and a missing
                                        // value as 0.
                                        final Action nextAction = new DeviceHolterRecordingTooShortAction(null, device, getEcgRecordTimeInMinutes(action.device)).followingOn(action);
                                        return Observable.just(nextAction);
                                    }
                                }

                                // Reached when no job matches and the device reports no
                                // measurements, so nothing follows.
                                return Observable.empty();
                            });
                });
    }

    /**
     * A count of 0 or below means no measurements; only a positive count leads to the unknown-job
     * or too-short branches.
     */
    private boolean hasMeasurements(final DeviceInformation deviceInformation) {
        return deviceInformation.getMeasurementCount() > 0;
    }

    /**
     * Falls back to 0 for device information that is not ECGDeviceInformation and for a null
     * record time. The null check avoids unboxing a null Integer into the int result.
     */
    private int getEcgRecordTimeInMinutes(final Device device) {
        int recordTime = 0;

        if (device.getDeviceInformation() instanceof ECGDeviceInformation ecgInfo) {
            recordTime = ecgInfo.getRecordTimeInMinutes() != null ? ecgInfo.getRecordTimeInMinutes() : 0;
        }

        return recordTime;
    }
}
