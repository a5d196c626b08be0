/*
 * Reactive effects that run the ECG GTM upload lifecycle of jobs by turning actions from the
 * store's action stream into new actions. A stage transition to WAITING_FOR_REPORT, a successful
 * HxH connection test, a retry request or the load of a new job each lead to an
 * EcgGtmUploadAction, or to a failure action for a broken earlier upload. The upload effect
 * handles these actions one at a time: it waits for valid HxH credentials, uploads the optional
 * log file and the required GTM file on an IO thread, and emits a success or failure action. The
 * success and failure effects then rebuild the job's ECG issue group through JobIssuesMergeAction.
 * Store snapshots are read with withLatestFrom, and every emitted action is chained to its cause
 * with followingOn.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.upload;

import de.fenbetia.commons.azure.upload.FileUploadItem;
import de.fenbetia.commons.azure.upload.FileUploadJob;
import de.fenbetia.desktopclient.configuration.ClientConfigurationSelectors;
import de.fenbetia.desktopclient.configuration.InstallationConfigurationSelectors;
import de.fenbetia.desktopclient.core.hxhapi.HxhAiAnalysis;
import de.fenbetia.desktopclient.core.hxhapi.HxhApiClient;
import de.fenbetia.desktopclient.core.hxhapi.HxhSelectors;
import de.fenbetia.desktopclient.core.hxhapi.HxhState;
import de.fenbetia.desktopclient.core.hxhapi.credentials.HxhCredentials;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.unavailable.HxhCredentialsNotAvailableAction;
import de.fenbetia.desktopclient.core.hxhapi.effect.connect.HxhConnectionTestSuccessAction;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.status.HxhReportPollingEffects;
import de.fenbetia.desktopclient.core.hxhapi.settings.HxhSettings;
import de.fenbetia.desktopclient.core.notification.Notification;
import de.fenbetia.desktopclient.core.notification.NotificationSeverity;
import de.fenbetia.desktopclient.core.notification.actions.NotificationAction;
import de.fenbetia.desktopclient.core.recording.event.ecg.EcgRecordingEvent;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.job.JobIssueSelectors;
import de.fenbetia.desktopclient.job.JobIssueState;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.job.JobSelectors;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.actions.JobIssuesMergeAction;
import de.fenbetia.desktopclient.job.actions.JobReadSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobStageTransitionAction;
import de.fenbetia.desktopclient.job.workflow.JobGuards;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobIssue;
import de.fenbetia.desktopclient.model.job.JobStage;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nothing reacts to actions until setup has registered the effects; the generated avaje builder
 * calls setup as the post-construct hook right after construction.
 */
@Component
public class EcgUploadEffects extends EffectCreator {
    private static final Logger LOGGER = LoggerFactory.getLogger(EcgUploadEffects.class);

    /**
     * Issue group key of every issue these effects create or filter; it is also the middle part of
     * the failure issue id built in the success effect.
     */
    public static final String ECG_ISSUE_GROUP = "ECG";
    /**
     * Issue key of the upload-failure issue, so that id becomes <jobId>-ECG-ecg-upload-failure.
     */
    public static final String ECG_UPLOAD_ISSUE = "ecg-upload-failure";
    /**
     * Blob prefix of the GTM file: job id 42 is uploaded as recordings/42.gtm.
     */
    public static final String ECG_RECORDING_SUBFOLDER = "recordings/";
    /**
     * Blob prefix of the optional log file, named <jobId>_<serialNumber>_<yyyyMMddHHmmss of the
     * import time>.txt below it.
     */
    public static final String ECG_LOG_SUBFOLDER = "hxr_logs/";

    /**
     * Names handed to createEffect, one for each effect registered in setup.
     */
    public static final String UPLOAD_GTM_TO_AZURE = "Upload GTM to Azure (sequential)";
    public static final String RETRY_GTM_UPLOAD = "Retry GTM Upload";
    public static final String CLEAR_JOB_ISSUES_ON_GTM_UPLOAD_SUCCESS = "Clear JobIssues on GTM Upload Success";
    public static final String UPDATE_JOB_ISSUES_ON_GTM_UPLOAD_FAILURE = "Update JobIssues on GTM Upload Failure";
    public static final String RESTORE_ECG_UPLOAD_ISSUES_ON_JOB_LOAD = "Restore ECG Upload Issues on Job Load";
    public static final String TRIGGER_GTM_UPLOAD_ON_WAITING_FOR_REPORT_TRANSITION = "Trigger GTM Upload on WAITING_FOR_REPORT transition";
    public static final String TRIGGER_PENDING_UPLOADS_ON_HXH_CONNECTED = "Trigger pending GTM uploads when HeartX connection is established";

    /** Margin added to the initial HxH report poll delay while waiting for valid HxH credentials. */
    static long credentialsWaitMarginMillis = 5_000L;

    /**
     * Performs the blocking blob upload in the upload effect.
     */
    private final HxhApiClient apiClient;
    /**
     * Turns a job's blob references into local file paths for the upload items.
     */
    private final JobRepository jobRepository;

    // avaje
    public EcgUploadEffects(Store store, HxhApiClient apiClient, JobRepository jobRepository) {
        super(store);
        this.apiClient = apiClient;
        this.jobRepository = jobRepository;
    }

    /**
     * Registers seven independent effects; they share no mutable state and read the store only
     * through selectors.
     */
    @PostConstruct
    @Override
    public void setup() {
        // Starts an upload when a job moves from DEVICE_PREPARED to WAITING_FOR_REPORT;
        // withLatestFrom drops transitions that arrive before both the job state and the client
        // config have emitted.
        createEffect(TRIGGER_GTM_UPLOAD_ON_WAITING_FOR_REPORT_TRANSITION, () -> {
            Observable<JobState> jobState$ = store.select(JobSelectors.selectState);
            Observable<ClientConfiguration> clientConfig$ = store.select(ClientConfigurationSelectors.selectConfig);

            return actions$.ofType(JobStageTransitionAction.class)
                    .filter(action ->
                            action.fromStage == JobStage.DEVICE_PREPARED &&
                            action.toStage == JobStage.WAITING_FOR_REPORT
                    )
                    .withLatestFrom(jobState$, clientConfig$, Triple::of)
                    .flatMap(triple -> {
                        final JobStageTransitionAction action = triple.getLeft();
                        // The job must be in the latest job state; if it is not, orElseThrow
                        // throws inside the lambda and errors this effect's stream.
                        final Job job = triple.getMiddle().find(action.jobId).orElseThrow();
                        final ClientConfiguration config = triple.getRight();

                        // An upload runs only for HxR AI devices, as judged with the token flag,
                        // and not while the job is already in UPLOADING_GTM_FILE, so a repeated
                        // transition does not start a second upload.
                        if (JobGuards.isHxrAiDevice(job, config.hasHxhToken()) && isNotAlreadyUploading(job)) {
                            // followingOn chains the new action to the transition that caused it.
                            final Action uploadAction = new EcgGtmUploadAction(job).followingOn(action);
                            return Observable.just(uploadAction);
                        }

                        return Observable.empty();
                    });
        });

        // After each successful HxH connection test, scans all jobs and emits one upload action
        // per job with an outstanding upload; an empty list emits nothing.
        createEffect(TRIGGER_PENDING_UPLOADS_ON_HXH_CONNECTED, () -> {
            Observable<JobState> jobState$ = store.select(JobSelectors.selectState);
            Observable<String> installationId$ = store.select(InstallationConfigurationSelectors.selectInstallationId);
            Observable<ClientConfiguration> clientConfig$ = store.select(ClientConfigurationSelectors.selectConfig);

            return actions$.ofType(HxhConnectionTestSuccessAction.class)
                    .withLatestFrom(jobState$, installationId$, clientConfig$, PendingUploadData::new)
                    .flatMapIterable(data -> createPendingUploadActions(
                            data.action(), data.jobState(), data.installationId(), data.clientConfig()));
        });

        // Performs the upload; the first concatMap keeps actions in arrival order while each waits
        // for credentials, and the second runs uploads one after another on the IO scheduler, so
        // two uploads never overlap.
        createEffect(UPLOAD_GTM_TO_AZURE, () -> {
            Observable<HxhState> hxhState$ = store.select(HxhSelectors.selectState);
            Observable<ClientConfiguration> config$ = store.select(ClientConfigurationSelectors.selectConfig);

            // Because concatMap is sequential, an action that is still waiting for credentials
            // also holds back every later upload action.
            return actions$.ofType(EcgGtmUploadAction.class)
                    .concatMap(action -> waitForCredentialsReady(action, config$, hxhState$))
                    .observeOn(Schedulers.io())
                    .concatMap(pair -> {
                        final EcgGtmUploadAction action = pair.getLeft();
                        final HxhState hxhState = pair.getRight();
                        final Job job = action.getEntity();
                        // Requires the recording's first event to be an EcgRecordingEvent; this
                        // cast and lookup run before the try block, so their exceptions are not
                        // turned into failure actions.
                        final EcgRecordingEvent event = (EcgRecordingEvent) job.getRecording().getEvents().getFirst();

                        // Invalid state, either after the wait timed out or with no token
                        // configured, emits the failure action first and then the
                        // credentials-not-available action.
                        if (!hxhState.isValid()) {
                            LOGGER.info("HxH config not available for GTM upload. jobId={}", job.getId());
                            return Observable.fromIterable(List.of(
                                    new EcgGtmUploadFailureAction(job).followingOn(action),
                                    new HxhCredentialsNotAvailableAction().followingOn(action)
                            ));
                        }

                        final HxhCredentials config = hxhState.getCredentials();
                        final HxhSettings settings = hxhState.getSettings();

                        // Every exception below becomes a failure action instead of an error, so
                        // the upload stream stays alive for later jobs.
                        try {
                            final List<FileUploadItem> uploadItems = new ArrayList<>();

                            // Add log file only if present (optional)
                            if (event.hasLogBlob()) {
                                // The log file is optional: without a log blob only the GTM file
                                // is uploaded.
                                final Path logFilePath = jobRepository.resolveBlobPath(job, event.getLogBlob());
                                final String logBlobName = "%s%s_%s_%s.txt".formatted(
                                        ECG_LOG_SUBFOLDER,
                                        job.getId(),
                                        job.getRecording().getDevice().getSerialNumber(),
                                        job.getRecording().getImportedAt().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                                );
                                // The log item is added before the GTM item, so the upload job
                                // lists it first.
                                uploadItems.add(new FileUploadItem(logFilePath, logBlobName));
                            } else {
                                LOGGER.warn("No ECG log file present, skipping upload of log file.");
                            }

                            // Add GTM file (required)
                            final Path gtmFilePath = jobRepository.resolveBlobPath(job, event.getGtmBlob());
                            final String gtmBlobName = ECG_RECORDING_SUBFOLDER + job.getId() + ".gtm";
                            uploadItems.add(new FileUploadItem(gtmFilePath, gtmBlobName));

                            LOGGER.info("Starting ECG upload. jobId={}, files={}", job.getId(), uploadItems.size());

                            FileUploadJob uploadJob = new FileUploadJob(job, null, uploadItems.toArray(FileUploadItem[]::new));

                            // Blocking call that runs on the IO thread chosen by observeOn,
                            // limited by the request timeout from the HxH settings.
                            apiClient.upload(uploadJob, config, settings.requestTimeout());
                            LOGGER.info("ECG upload completed. jobId={}, gtmBlobName={}", job.getId(), gtmBlobName);
                            // Success carries the GTM blob name so later consumers know where the
                            // file was stored.
                            return Observable.just(new EcgGtmUploadSuccessAction(job, gtmBlobName).followingOn(action));
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag that catching InterruptedException
                            // cleared, so the IO thread still sees the interruption.
                            Thread.currentThread().interrupt();
                            LOGGER.error("GTM upload interrupted. jobId={}", job.getId(), e);
                            return Observable.just(new EcgGtmUploadFailureAction(job).followingOn(action));
                        } catch (Exception e) {
                            LOGGER.error("GTM upload failed. jobId={}", job.getId(), e);
                            return Observable.just(new EcgGtmUploadFailureAction(job).followingOn(action));
                        }
                    });
        });

        // Handles a retry request by checking the job's current state instead of the possibly
        // stale job carried in the action.
        createEffect(RETRY_GTM_UPLOAD, () -> {
            Observable<JobState> jobState$ = store.select(JobSelectors.selectState);

            return actions$.ofType(EcgGtmUploadRetryAction.class)
                    .withLatestFrom(jobState$, Pair::of)
                    .flatMap(pair -> {
                        final EcgGtmUploadRetryAction action = pair.getLeft();
                        final JobState jobStateSnapshot = pair.getRight();
                        final Job actionJob = action.getEntity();

                        LOGGER.info("Retrying GTM upload. jobId={}", actionJob.getId());

                        // Fetch fresh job from store
                        Optional<Job> fullJobOpt = jobStateSnapshot.find(actionJob.getId());

                        if (fullJobOpt.isEmpty()) {
                            LOGGER.error("Job not found in store for retry. jobId={}", actionJob.getId());
                            // A missing job yields a warning notification and a failure action,
                            // not an error.
                            return createRetryNotAllowedResponse(actionJob, "Job not found", action);
                        }

                        Job job = fullJobOpt.get();

                        // Verify HxH stage allows retry
                        if (!isHxhStageAllowsRetry(job)) {
                            LOGGER.warn("Retry not allowed for job {}. HxH stage is {} (expected READY_TO_UPLOAD or UPLOAD_FAILED)",
                                    job.getId(),
                                    job.getHxhAiAnalysis() != null ? job.getHxhAiAnalysis().getStage() : "null");
                            return createRetryNotAllowedResponse(job, "Retry not possible", action);
                        }

                        // The upload action carries the fresh job from the store, so the upload
                        // uses current data.
                        return Observable.just(new EcgGtmUploadAction(job).followingOn(action));
                    });
        });

        // On upload success, rebuilds the job's ECG issue group without the upload-failure issue
        // while keeping its other ECG issues.
        createEffect(CLEAR_JOB_ISSUES_ON_GTM_UPLOAD_SUCCESS, () -> {
            Observable<JobIssueState> jobIssueState$ = store.select(JobIssueSelectors.selectState);
            Observable<JobState> jobState$ = store.select(JobSelectors.selectState);

            return actions$.ofType(EcgGtmUploadSuccessAction.class)
                    .withLatestFrom(jobIssueState$, jobState$, Triple::of)
                    .map(data -> {
                        final EcgGtmUploadSuccessAction action = data.getLeft();
                        final JobIssueState issueState = data.getMiddle();
                        final JobState jobState = data.getRight();
                        // Re-reads the job from the store; a job missing from the latest state
                        // makes orElseThrow error this stream.
                        final Job job = jobState.find(action.getEntity()).orElseThrow();

                        // For job id 42 this gives 42-ECG-ecg-upload-failure, the id of the issue
                        // to drop.
                        final String ecgFailureIssueId = job.getId() + "-" + ECG_ISSUE_GROUP + "-" + ECG_UPLOAD_ISSUE;
                        final JobIssue[] remainingIssues = issueState.getEntities().stream()
                                .filter(issue -> job.getId().equals(issue.getJobId()))
                                .filter(issue -> ECG_ISSUE_GROUP.equals(issue.getIssueGroupKey()))
                                .filter(issue -> !ecgFailureIssueId.equals(issue.getId()))
                                .toArray(JobIssue[]::new);

                        // Passes the remaining ECG issues of this job together with the job id and
                        // group key, and an empty array when the failure issue was the only one.
                        return (Action) new JobIssuesMergeAction(remainingIssues, new String[]{job.getId()}, ECG_ISSUE_GROUP).followingOn(action);
                    });
        });

        // On upload failure, rebuilds the job's ECG issue group with the failure issue added.
        createEffect(UPDATE_JOB_ISSUES_ON_GTM_UPLOAD_FAILURE, () -> {
            Observable<JobIssueState> jobIssueState$ = store.select(JobIssueSelectors.selectState);
            Observable<JobState> jobState$ = store.select(JobSelectors.selectState);

            return actions$.ofType(EcgGtmUploadFailureAction.class)
                    .withLatestFrom(jobIssueState$, jobState$, Triple::of)
                    .map(data -> {
                        final EcgGtmUploadFailureAction action = data.getLeft();
                        final JobIssueState issueState = data.getMiddle();
                        final JobState jobState = data.getRight();
                        final Job job = jobState.find(action.getEntity()).orElseThrow();

                        return (Action) mergeUploadFailureIssueAction(job, issueState).followingOn(action);
                    });
        });

        // When a job is loaded, restores the failure state of an upload that this installation
        // left broken.
        createEffect(RESTORE_ECG_UPLOAD_ISSUES_ON_JOB_LOAD, () -> {
            Observable<String> installationId$ = store.select(InstallationConfigurationSelectors.selectInstallationId);
            Observable<ClientConfiguration> clientConfig$ = store.select(ClientConfigurationSelectors.selectConfig);
            Observable<JobIssueState> jobIssueState$ = store.select(JobIssueSelectors.selectState);

            return actions$.ofType(JobReadSuccessAction.class)
                    // Only process newly discovered jobs
                    .filter(action -> action.isNew)
                    .withLatestFrom(installationId$, clientConfig$, jobIssueState$, RestoreData::new)
                    .filter(data -> isFailedOrInterruptedUpload(
                            data.action().getEntity(),
                            data.installationId(),
                            data.clientConfig().getInstallationId()))
                    .flatMap(data -> {
                        final JobReadSuccessAction action = data.action();
                        final JobIssueState issueState = data.jobIssueState();

                        final Job job = action.getEntity();
                        if (job.getHxhAiAnalysis().getStage() == HxhAiAnalysis.HxhStage.UPLOADING_GTM_FILE) {
                            // Upload was interrupted - mark it as failed
                            LOGGER.info("Job {} was interrupted during upload (stage=UPLOADING_GTM_FILE), dispatching EcgGtmUploadFailureAction", job.getId());
                            // The failure action goes through the failure effect, which adds the
                            // issue and looks the job up in the latest job state.
                            return Observable.just(new EcgGtmUploadFailureAction(job).followingOn(action));
                        } else {
                            // Upload failed (stage=UPLOAD_FAILED), restore issue
                            LOGGER.info("Restoring upload failure issue for job {} (stage=UPLOAD_FAILED)", job.getId());
                            return Observable.just(mergeUploadFailureIssueAction(job, issueState).followingOn(action));
                        }
                    });
        });
    }

    /**
     * Builds a merge that puts exactly one failure issue into the job's ECG group: the job's other
     * ECG issues are kept, any issue with the same key is dropped, and the new issue with the
     * translated message is appended, so calling this twice still leaves a single failure issue.
     */
    private JobIssuesMergeAction mergeUploadFailureIssueAction(Job job, JobIssueState issueState) {
        final JobIssue failureIssue = JobIssue.create(job.getId(), ECG_ISSUE_GROUP, ECG_UPLOAD_ISSUE)
                .toBuilder().message(I18n.$("Data transmission failed.")).build();
        final List<JobIssue> updatedIssues = issueState.getEntities().stream()
                .filter(issue -> job.getId().equals(issue.getJobId()))
                .filter(issue -> ECG_ISSUE_GROUP.equals(issue.getIssueGroupKey()))
                .filter(issue -> !failureIssue.getIssueKey().equals(issue.getIssueKey()))
                .collect(Collectors.toCollection(ArrayList::new));
        updatedIssues.add(failureIssue);
        return new JobIssuesMergeAction(updatedIssues.toArray(new JobIssue[0]), new String[]{job.getId()}, ECG_ISSUE_GROUP);
    }

    /**
     * True only for jobs owned by this installation that were left in UPLOADING_GTM_FILE or
     * UPLOAD_FAILED, which are the two stages the restore effect handles.
     */
    private boolean isFailedOrInterruptedUpload(Job job, String installationId, String legacyInstallationId) {
        final HxhAiAnalysis hxh = job.getHxhAiAnalysis();
        return JobState.isJobOwnedByThisInstallation(job, installationId, legacyInstallationId) &&
                (hxh.getStage() == HxhAiAnalysis.HxhStage.UPLOADING_GTM_FILE ||
                        hxh.getStage() == HxhAiAnalysis.HxhStage.UPLOAD_FAILED);
    }

    /**
     * Turns every pending job into an upload action chained to the connection-test action; the
     * list is empty when nothing is pending.
     */
    private List<Action> createPendingUploadActions(HxhConnectionTestSuccessAction action, JobState jobState,
                                                    String installationId, ClientConfiguration clientConfig) {
        final List<Job> pendingJobs = jobState.getEntities().stream()
                .filter(job -> isPendingUpload(job, installationId, clientConfig.getInstallationId(), clientConfig.hasHxhToken()))
                .toList();

        if (pendingJobs.isEmpty()) {
            LOGGER.debug("HeartX connection established, no job with an outstanding GTM upload");
            return List.of();
        }

        LOGGER.info("HeartX connection established, triggering {} outstanding GTM upload(s)", pendingJobs.size());
        return pendingJobs.stream()
                .map(job -> (Action) new EcgGtmUploadAction(job).followingOn(action))
                .toList();
    }

    /**
     * Evaluates whether a job should have a GTM upload (re)triggered.
     * <p>
     * Hidden jobs are ignored.
     *
     * @return {@code true} when the job owns an outstanding GTM upload
     */
    private boolean isPendingUpload(Job job, String installationId, String legacyInstallationId, boolean hasHxhToken) {
        // Hidden jobs, jobs owned by another installation and jobs outside WAITING_FOR_REPORT are
        // never pending.
        if (job.isHidden()) {
            return false;
        }
        if (!JobState.isJobOwnedByThisInstallation(job, installationId, legacyInstallationId)) {
            return false;
        }
        if (job.getStage() != JobStage.WAITING_FOR_REPORT) {
            return false;
        }
        final HxhAiAnalysis.HxhStage hxhStage = job.getHxhAiAnalysis().getStage();
        // A null HxH stage, meaning no upload has started, or UPLOAD_FAILED counts as pending;
        // UPLOADING_GTM_FILE and every other stage do not.
        if (hxhStage != null && hxhStage != HxhAiAnalysis.HxhStage.UPLOAD_FAILED) {
            return false;
        }
        return JobGuards.isHxrAiDevice(job, hasHxhToken);
    }

    /**
     * Holds back an upload action while the HxH credentials are not yet valid.
     * <p>
     * If a config token exists but the {@link HxhState} is not yet valid, the action
     * waits until the state becomes valid. A timeout fallback releases the action with
     * the current state if that never happens. Without a config token the action is
     * released immediately.
     *
     * @return the action paired with the {@link HxhState} to upload with
     */
    private Observable<Pair<EcgGtmUploadAction, HxhState>> waitForCredentialsReady(
            EcgGtmUploadAction action, Observable<ClientConfiguration> config$, Observable<HxhState> hxhState$) {

        // combineLatest with take(1) waits for the first value of both streams and then reads that
        // snapshot once; until both streams have emitted, this action and every action queued
        // behind it wait.
        return Observable.combineLatest(config$, hxhState$, Pair::of)
                .take(1)
                .concatMap(snapshot -> {
                    final ClientConfiguration config = snapshot.getLeft();
                    final HxhState state = snapshot.getRight();

                    if (state.isValid() || !config.hasHxhToken()) {
                        // Credentials available, or none configured (the caller emits
                        // the "credentials not available" failure)
                        return Observable.just(state);
                    }

                    // Config token exists, state not yet valid - wait for it
                    final long start = System.currentTimeMillis();
                    // The timeout is the initial report poll delay plus the margin, for example
                    // 10_000 ms plus 5_000 ms gives 15_000 ms.
                    final long timeoutMillis = HxhReportPollingEffects.initialReportPollDelayMilliseconds
                            + credentialsWaitMarginMillis;
                    return hxhState$
                            .filter(HxhState::isValid)
                            .take(1)
                            .timeout(timeoutMillis, TimeUnit.MILLISECONDS, hxhState$.take(1))
                            .doOnNext(s -> {
                                final long waited = System.currentTimeMillis() - start;
                                // Only waits longer than 100 ms are logged, so an instant pass
                                // logs nothing.
                                if (waited > 100) {
                                    LOGGER.info("Waited {}ms for HxH credentials (valid={})", waited, s.isValid());
                                }
                            });
                })
                .map(state -> Pair.of(action, state));
    }

    /**
     * True unless the HxH stage is UPLOADING_GTM_FILE; a null stage counts as not uploading.
     */
    private boolean isNotAlreadyUploading(Job job) {
        final HxhAiAnalysis hxhAiAnalysis = job.getHxhAiAnalysis();
        final boolean isUploading = hxhAiAnalysis.getStage() == HxhAiAnalysis.HxhStage.UPLOADING_GTM_FILE;
        if (isUploading) {
            LOGGER.debug("Upload skipped - job {} is already uploading (stage=UPLOADING_GTM_FILE)", job.getId());
        }
        return !isUploading;
    }

    /**
     * Checks if the current HxH stage allows a retry.
     * Retry is only allowed when hxhStage is explicitly set to UPLOAD_FAILED.
     *
     * Any other stage, including null, does NOT allow retry.
     */
    private boolean isHxhStageAllowsRetry(Job job) {
        final HxhAiAnalysis hxhAiAnalysis = job.getHxhAiAnalysis();

        if (hxhAiAnalysis == null) {
            return false;
        }

        // Only allow retry when HxH stage is explicitly set to UPLOAD_FAILED
        return HxhAiAnalysis.HxhStage.UPLOAD_FAILED.equals(hxhAiAnalysis.getStage());
    }

    /**
     * Creates the response when retry is not permitted.
     * Returns a warning notification action and a failure action to mark the job failed.
     */
    private Observable<Action> createRetryNotAllowedResponse(Job job, String message, EcgGtmUploadRetryAction action) {
        // The warning shows the given reason, either Job not found or Retry not possible.
        final Notification notification = Notification.builder()
                .message(message)
                .severity(NotificationSeverity.WARN)
                .build();
        final NotificationAction notificationAction = new NotificationAction(notification);
        // Both actions are chained to the retry request; the notification is emitted before the
        // failure action.
        notificationAction.followingOn(action);

        EcgGtmUploadFailureAction failureAction = new EcgGtmUploadFailureAction(job);
        failureAction.followingOn(action);

        // The failure action also runs the failure-issue effect, so a rejected retry leaves the
        // failure issue on the job.
        return Observable.fromArray(notificationAction, failureAction);
    }

    /**
     * Holds the values combined by withLatestFrom in the restore effect.
     */
    private record RestoreData(JobReadSuccessAction action, String installationId,
                               ClientConfiguration clientConfig, JobIssueState jobIssueState) {
    }

    /**
     * Holds the values combined by withLatestFrom in the pending-upload effect.
     */
    private record PendingUploadData(HxhConnectionTestSuccessAction action, JobState jobState,
                                     String installationId, ClientConfiguration clientConfig) {
    }
}
