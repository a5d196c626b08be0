/*
 * Drives the readout of a recording from a connected device into a job through reactive effects
 * registered in setup. When a device is linked to a job and reports measurements, the first effect
 * chooses one of four outcomes: reset the device, show an error, report a too-short Holter
 * recording, or request a readout. The readout effect forwards each measurement event as a
 * processing action. It then builds a Recording from the collected events and emits a success
 * action, or one failure action on any error. Success actions for MOB and HEARTX devices lead to
 * the job being persisted before the device is reset, and every failure action ends in an error
 * dialog.
 */
package de.fenbetia.desktopclient.core.device.effect.read.recording;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.depositbox.DirtyWriteException;
import de.fenbetia.desktopclient.configuration.ClientConfigurationSelectors;
import de.fenbetia.desktopclient.configuration.InstallationConfigurationSelectors;
import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.DeviceClass;
import de.fenbetia.desktopclient.core.device.DeviceSelectors;
import de.fenbetia.desktopclient.core.device.DeviceState;
import de.fenbetia.desktopclient.core.device.effect.prepare.DeviceRelatesToJobAction;
import de.fenbetia.desktopclient.core.device.effect.read.settings.DeviceHolterRecordingTooShortAction;
import de.fenbetia.desktopclient.core.device.effect.reset.DeviceResetAction;
import de.fenbetia.desktopclient.core.device.information.DeviceInformation;
import de.fenbetia.desktopclient.core.device.information.ecg.ECGDeviceInformation;
import de.fenbetia.desktopclient.core.device.manager.DeviceManager;
import de.fenbetia.desktopclient.core.notification.Notification;
import de.fenbetia.desktopclient.core.notification.NotificationSeverity;
import de.fenbetia.desktopclient.core.notification.actions.NotificationDialogAction;
import de.fenbetia.desktopclient.core.recording.Recording;
import de.fenbetia.desktopclient.core.recording.effect.process.RecordingProcessEventAction;
import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.job.JobSelectors;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.effect.recover.JobRecordingRecoveredAction;
import de.fenbetia.desktopclient.job.workflow.JobGuards;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobStage;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.BiFunction;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The injection container builds this bean with the store, device manager and job repository, then
 * calls setup once after construction; no effect exists before that call.
 */
@Component
public class DeviceReadRecordingEffects extends EffectCreator {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Source of the measurement events; readMeasurements is called once per readout, when the read
     * chain is subscribed.
     */
    private final DeviceManager deviceManager;
    /**
     * Persists the job before a device reset, so a device is reset only once its job has been
     * stored.
     */
    private final JobRepository jobRepository;

    public DeviceReadRecordingEffects(
            Store store,
            DeviceManager deviceManager,
            JobRepository jobRepository) {
        super(store);
        this.deviceManager = deviceManager;
        this.jobRepository = jobRepository;
    }

    @Override
    @PostConstruct
    public void setup() {
        createEffect("GIVEN DeviceRelatesToJob WHEN measurement count > 0 THEN ReadMeasurements", () -> {
            Observable<DeviceState> deviceState$ = this.store.select(DeviceSelectors.selectState);
            // withLatestFrom pairs each action with the latest device state; an action arriving
            // before any device state has been emitted is dropped.
            return actions$.ofType(DeviceRelatesToJobAction.class)
                    .withLatestFrom(deviceState$, (BiFunction<DeviceRelatesToJobAction, DeviceState, Pair<DeviceRelatesToJobAction, DeviceState>>) Pair::of)
                    .flatMap(pair -> {
                        DeviceRelatesToJobAction action = pair.getLeft();
                        DeviceState deviceState = pair.getRight();

                        // Looks the action's device up in the state to get current device
                        // information; if it is not found, the first device in the state is used
                        // instead.
                        Device device = deviceState.find(action.device)
                                .orElse(deviceState.getEntities().stream().findFirst().get());

                        // A device without measurements produces no action at all, so nothing is
                        // read or reset.
                        if (hasMeasurements(device.getDeviceInformation())) {
                            // If the job is already in a processed stage, reset the device instead of
                            // reading the recording.
                            Set<JobStage> alreadyProcessedStages = EnumSet.of(
                                    JobStage.WAITING_FOR_REPORT,
                                    JobStage.READY_FOR_VALIDATION,
                                    JobStage.RESULT_PROCEESSING,
                                    JobStage.COMPLETED
                            );

                            // Example: for a job in COMPLETED whose device still holds
                            // measurements, nothing is read again. The device is reset if the job
                            // already has its recording; otherwise an error dialog is shown and
                            // the device is left as it is.
                            if (alreadyProcessedStages.contains(action.job.getStage())) {
                                if (action.job.getRecording() == null) {
                                    logger.error("Job on device with measurements already in stage {}, but recording in job is null",
                                            action.job.getStage());
                                    return Observable.<Action>just(new NotificationDialogAction(
                                            Notification.builder()
                                                    .title(I18n.$("Unexpected status for job"))
                                                    .message(I18n.$("The job on the device is in an unexpected status which cannot be resolved automatically. Please contact technical support for assistance."))
                                                    .severity(NotificationSeverity.ERROR)
                                                    .build()
                                    ).followingOn(action));
                                }

                                logger.info("Device has measurements but job {} is in stage {} - resetting device without reading",
                                        action.job.getId(), action.job.getStage());
                                return Observable.<Action>just(new DeviceResetAction(device, action.job).followingOn(action));
                            }

                            // Read out the recording only if it is long enough.
                            if (JobGuards.isRecordingLongEnough(device)) {
                                // Passes the device found in the state, not the one named in the
                                // incoming action, so the readout works with current device
                                // information.
                                return Observable.<Action>just(new DeviceReadRecordingAction(device, action.job).followingOn(action));
                            } else {
                                // The recording time in minutes comes from the device found in the
                                // state; a non-ECG device or a missing value reports 0.
                                return Observable.<Action>just(
                                        new DeviceHolterRecordingTooShortAction(action.job, device,
                                                getEcgRecordTimeInMinutes(device))
                                                .followingOn(action)
                                );
                            }
                        } else {
                            return Observable.empty();
                        }
                    });
        });

        createEffect("Read Recording", () -> {
            Observable<String> installationId$ = store.select(InstallationConfigurationSelectors.selectInstallationId);
            Observable<JobState> jobState$ = store.select(JobSelectors.selectState);

            // Each readout action is paired with the latest installation id and job state; the
            // action is dropped if either of them has not emitted yet.
            return actions$.ofType(DeviceReadRecordingAction.class)
                    .withLatestFrom(
                            installationId$,
                            jobState$,
                            Triple::of
                    ).flatMap(data -> {
                        DeviceReadRecordingAction action = data.getLeft();
                        // The job is taken from the job state rather than from the action, so a
                        // recording added since then is seen below. The job must be present there,
                        // or orElseThrow throws here, outside the inner onErrorResumeNext.
                        Job job = data.getRight().find(action.getEntity()).orElseThrow();
                        Device device = action.device;

                        // The job already holds a recording: recover it instead of reading it again.
                        if (job.getRecording() != null) {
                            logger.warn("Recording already present for job {}, recovering instead of reading", job.getId());
                            // A job that already has a recording is recovered instead of being
                            // read a second time, and the device is not read here.
                            return Observable.<Action>just(new JobRecordingRecoveredAction(job).followingOn(action));
                        }

                        // A fresh list for each readout action; the map below fills it, and it is
                        // read only after the event stream completes, because concatWith
                        // subscribes to the second part only then.
                        List<RecordingEvent> collectedEvents = new ArrayList<>();

                        // defer postpones the readMeasurements call until subscription, so the
                        // device is read only when this chain runs; an exception thrown by the
                        // call becomes a stream error handled by onErrorResumeNext.
                        Flowable<Action> action$ = Flowable.defer(() -> deviceManager.readMeasurements(device, job))
                                .map(event -> {
                                    collectedEvents.add(event);
                                    // Each event is forwarded as it arrives, so its processing can
                                    // start before the readout finishes.
                                    return new RecordingProcessEventAction(event).followingOn(action);
                                });

                        Observable<ClientConfiguration> clientConfig$ = store.select(ClientConfigurationSelectors.selectConfig);

                        // Order matters here: all event actions come first, then at most one
                        // success action, built from the job state taken once after the events
                        // have ended.
                        return action$
                                .toObservable()
                                .concatWith(jobState$
                                        .take(1) // Only the current job state is needed.
                                        .withLatestFrom(clientConfig$, (BiFunction<JobState, ClientConfiguration, Pair<JobState, ClientConfiguration>>) Pair::of)
                                        .<Action>map(pair -> {
                                            // The job is read again from the latest state so the
                                            // recording gets the current patient data; if the job
                                            // is missing, the exception turns into the failure
                                            // action below.
                                            Job currentJob = pair.getLeft().find(job.getId())
                                                    .orElseThrow(() -> new IllegalStateException("Job not found in state: " + job.getId()));

                                            // importedAt and importFinishedAt are both taken here,
                                            // after the readout has completed, so they lie only
                                            // moments apart.
                                            final Recording recording = Recording.builder()
                                                    .importedAt(LocalDateTime.now())
                                                    .device(device)
                                                    .patientData(currentJob.getPatientData())
                                                    .events(ImmutableList.copyOf(collectedEvents))
                                                    .importFinishedAt(LocalDateTime.now())
                                                    .build();

                                            // The middle of the triple is the installation id,
                                            // recorded as the installation that read out the
                                            // recording.
                                            String recordingReadOutBy = data.getMiddle();

                                            // Taken from the latest client configuration; if no
                                            // configuration has been emitted yet, withLatestFrom
                                            // drops the job state and no success action follows.
                                            boolean hasHxhToken = pair.getRight().hasHxhToken();

                                            return new DeviceReadRecordingSuccessAction(recording, device, recordingReadOutBy, hasHxhToken, currentJob)
                                                    .followingOn(action);
                                        })
                                )
                                .onErrorResumeNext(e -> {
                                    // Any error while reading, mapping or building ends the stream
                                    // with a single failure action; event actions already emitted
                                    // stay emitted.
                                    logger.error(e.getMessage(), e);
                                    return Observable.<Action>just(
                                            new DeviceReadRecordingFailureAction("recording.readout.general.error", job, device)
                                                    .followingOn(action)
                                    );
                                });
                    });
        });

        // If the recording of a MOB job has been persisted, we reset the MOB device.
        createEffect("Reset Device on Read Recording Success", () -> resetDeviceAfterWrite(DeviceClass.MOB));

        // If the recording of an ECG job has been persisted, we reset the ECG device.
        createEffect("Reset ECG Device on Read Recording Success", () -> resetDeviceAfterWrite(DeviceClass.HEARTX));

        // If the recording could not be read, remind the user to plug in the device again.
        createEffect("Read recording failed", () ->
                actions$.ofType(DeviceReadRecordingFailureAction.class)
                        .map(action ->
                                new NotificationDialogAction(
                                        Notification.builder()
                                                .message(I18n.$("Failed to read-out the device. Please connect the device again to try again. If the problem persists please contact IEM technical support for assistance."))
                                                .severity(NotificationSeverity.ERROR)
                                                .build()
                                ).followingOn(action))
        );
    }

    /**
     * Release the device to be reused for another examination, thereby ensuring
     * that the recently read recording has been persisted already.
     *
     * @param deviceClass Device class of the devices to reset.
     * @return Success / Failure action.
     */
    private Observable<Action> resetDeviceAfterWrite(DeviceClass deviceClass) {
        // Used to fetch the stored job by id instead of relying on the job object carried in the
        // success action.
        Observable<JobState> jobState$ = this.store.select(JobSelectors.selectState);
        // Only success actions whose device belongs to the given class pass, so the MOB and HEARTX
        // effects each handle their own devices and devices of other classes are not reset here.
        return actions$.ofType(DeviceReadRecordingSuccessAction.class)
                .filter(action -> action.device.getDeviceType().getDeviceClass() == deviceClass)
                .withLatestFrom(jobState$, (BiFunction<DeviceReadRecordingSuccessAction, JobState, Pair<DeviceReadRecordingSuccessAction, JobState>>) Pair::of)
                .flatMap(data -> {
                    DeviceReadRecordingSuccessAction action = data.getLeft();

                    Optional<Job> storedJob = data.getRight().find(
                            action.getEntity().getId()
                    );

                    // A job missing from the store becomes a failure action and the device is not
                    // reset, so its measurements remain on it.
                    if (storedJob.isEmpty()) {
                        logger.error("Job {} is unknown to the store after readout, keeping the measurement on the device",
                                action.getEntity().getId());
                        return readoutFailed(action);
                    }

                    // The reset below happens only after upsert returns; a DirtyWriteException or
                    // IOException yields a failure action instead and the device is not reset.
                    try {
                        jobRepository.upsert(storedJob.get());
                    } catch (DirtyWriteException | IOException e) {
                        logger.error("Job {} could not be persisted, keeping the measurement on the device",
                                storedJob.get().getId(), e);
                        return readoutFailed(action);
                    }

                    // Reached only after a successful upsert of the stored job.
                    return Observable.<Action>just(
                            new DeviceResetAction(action.device, action.getEntity()).followingOn(action)
                    );
                });
    }

    /**
     * Uses the same message key as a failed read, so the "Read recording failed" effect shows the
     * same dialog when the job could not be stored.
     */
    private Observable<Action> readoutFailed(DeviceReadRecordingSuccessAction action) {
        return Observable.<Action>just(
                new DeviceReadRecordingFailureAction(
                        "recording.readout.general.error",
                        action.getEntity(),
                        action.device
                ).followingOn(action)
        );
    }

    /**
     * A measurement count of 0 or less means there is nothing to read on the device.
     */
    private boolean hasMeasurements(DeviceInformation deviceInformation) {
        return deviceInformation.getMeasurementCount().intValue() > 0;
    }

    /**
     * Returns 0 when the device information is not ECGDeviceInformation or has no record time; for
     * example, ECG information reporting 45 minutes gives 45.
     */
    private int getEcgRecordTimeInMinutes(Device device) {
        int recordTime = 0;
        if (device.getDeviceInformation() instanceof ECGDeviceInformation ecgInfo) {
            recordTime = ecgInfo.getRecordTimeInMinutes() != null
                    ? ecgInfo.getRecordTimeInMinutes().intValue()
                    : 0;
        }

        return recordTime;
    }
}
