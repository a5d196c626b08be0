/*
 * Downloads a job's report PDF when the server reports it ready, verifies its SHA-256 checksum,
 * decorates it with the job's patient data and stores it under an installation-specific staging
 * blob. A second step renames that staging blob to the job's final report name. Each step is
 * chained through store actions: status action, HxhReportDownloadAction, success, skipped or
 * failure action, then HxhReportDecorateSuccessAction. Jobs owned by another installation are only
 * taken over after a configurable delay, and only if the report is still missing or outdated. A
 * shared download registry holds one claim per job, which the outcome actions release. The ECG
 * JobIssues for failed and updated reports are kept in step with these outcomes.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.download;

import de.fenbetia.depositbox.BlobFileReference;
import de.fenbetia.desktopclient.configuration.ClientConfigurationSelectors;
import de.fenbetia.desktopclient.configuration.InstallationConfigurationSelectors;
import de.fenbetia.desktopclient.core.hxhapi.HxhApiClient;
import de.fenbetia.desktopclient.core.hxhapi.HxhSelectors;
import de.fenbetia.desktopclient.core.hxhapi.HxhState;
import de.fenbetia.desktopclient.core.hxhapi.credentials.HxhCredentials;
import de.fenbetia.desktopclient.core.hxhapi.report.HxhReportInfo;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.decorate.HxhReportDecorateSuccessAction;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.delete.HxhReportDeleteAction;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.status.HxhForeignReportStatusAction;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.status.HxhGetReportStatusSuccessAction;
import de.fenbetia.desktopclient.core.report.ReportFilenameProvider;
import de.fenbetia.desktopclient.core.report.effect.decorate.EcgReportDecorator;
import de.fenbetia.desktopclient.core.report.effect.decorate.EcgReportDecoratorException;
import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.job.JobIssueSelectors;
import de.fenbetia.desktopclient.job.JobIssueState;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.job.JobSelectors;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.actions.JobDepositBoxConflictResolvedAction;
import de.fenbetia.desktopclient.job.actions.JobIssuesMergeAction;
import de.fenbetia.desktopclient.job.actions.JobReadSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobValidateJobsScheduledAction;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobIssue;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as an EffectCreator bean; every effect is wired in setup, which the DI builder runs
 * as a post-construct step after construction.
 */
@Component
public class HxhReportDownloadEffects extends EffectCreator {

    /**
     * Issue key of a failed report retrieval. This flow creates such an issue and withdraws it when the
     * report arrives.
     */
    public static final String ECG_REPORT_FAILURE_ISSUE = "ecg-report-failure";
    /** Issue key of the notice that a report was updated. */
    public static final String ECG_REPORT_UPDATED_ISSUE = "report-updated";

    /**
     * Input of the staging-file clean-up on job load.
     */
    private record RecoverData(JobReadSuccessAction action, JobState jobState, String installationId,
                               ClientConfiguration clientConfig) {}

    /**
     * Which installation "I" am: the installation id and the legacy one from the client configuration.
     */
    private record ThisInstallation(String installationId, String legacyInstallationId) {

        /** Whether this installation owns the job. */
        boolean owns(Job job) {
            // Passes both the current installation id and the legacy one from the client
            // configuration, so a job can be matched by either id.
            return JobState.isJobOwnedByThisInstallation(job, installationId, legacyInstallationId);
        }

        /**
         * This installation's own staging artifact of an in-flight download.
         *
         * <p>Named after the installation id, so installations never touch each other's staging file.
         */
        String stagingBlobName() {
            // An installation id of "inst-1" yields the staging blob "inst-1.pdf", which sits next
            // to the final report in the job's blob storage.
            return installationId + ".pdf";
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(HxhReportDownloadEffects.class);

    /**
     * Passed to every report download call, so one request waits at most five minutes.
     */
    private static final Duration DOWNLOAD_TIMEOUT = Duration.ofMinutes(5);

    /**
     * Effect names handed to createEffect; they are public so other code can refer to a specific
     * effect by name.
     */
    public static final String TRIGGER_DOWNLOAD_WHEN_REPORT_READY = "Trigger download when report ready";
    public static final String TRIGGER_DELAYED_DOWNLOAD_FOR_FOREIGN_JOB = "Trigger delayed download for foreign job";
    public static final String PUBLISH_DOWNLOADED_REPORT = "Publish downloaded report";
    public static final String UPDATE_JOB_ISSUES_ON_PUBLISHED_REPORT = "Update JobIssues on published report";
    public static final String REPORT_FAILURE_AS_JOB_ISSUE = "Report a failed report as a JobIssue";
    public static final String WITHDRAW_REPORT_FAILURE_WHEN_REPORT_ARRIVES = "Withdraw report failure JobIssue when the report arrives";
    public static final String RELEASE_THE_DOWNLOAD_CLAIM = "Release the download claim";
    public static final String CLEAN_UP_STAGING_FILE_ON_JOB_LOAD = "Clean up leftover staging file on job load";

    /**
     * Performs the HTTP download and returns the body stream together with the checksum the server
     * announces.
     */
    private final HxhApiClient hxhApiClient;
    private final EcgReportDecorator ecgReportDecorator;
    private final JobRepository jobRepository;
    private final FileUtils fileUtils;
    /**
     * Holds the per-job download claims and foreign-job timer claims; the claims are taken here
     * and released through finish.
     */
    private final HxhReportDownloadRegistry downloadRegistry;

    /**
     * Takeover timers run on the computation scheduler, while the blocking download and publish
     * work switches to io().
     */
    private final Scheduler timerScheduler = Schedulers.computation();

    /**
     * The generated DI builder supplies each dependency by name, registers the bean and schedules
     * setup after construction.
     */
    public HxhReportDownloadEffects(Store store,
                                    HxhApiClient hxhApiClient,
                                    EcgReportDecorator ecgReportDecorator,
                                    JobRepository jobRepository,
                                    FileUtils fileUtils,
                                    HxhReportDownloadRegistry downloadRegistry) {
        super(store);
        this.hxhApiClient = hxhApiClient;
        this.ecgReportDecorator = ecgReportDecorator;
        this.jobRepository = jobRepository;
        this.fileUtils = fileUtils;
        this.downloadRegistry = downloadRegistry;
    }

    /**
     * Takes the single-flight download claim for the job; false if a download is already running here.
     */
    private boolean claimDownload(String jobId) {
        // The registry decides whether the claim is free; true means this call now holds it and
        // must later release it through finish.
        if (downloadRegistry.tryStartDownload(jobId)) return true;
        LOGGER.info("Skipping download for job {} - a download is already running here", jobId);
        return false;
    }

    long takeoverDelayMillis() {
        // Read from the current HxhState on every call, so a changed setting applies to the next
        // timer; a delay of 90 seconds returns 90000.
        return store.getValue(HxhState.class).getSettings().takeoverDelay().toMillis();
    }

    /**
     * Runs once, after construction, and only declares the effects; nothing is downloaded until
     * matching actions arrive.
     */
    @Override
    @PostConstruct
    public void setup() {
        // These store selections feed withLatestFrom below; under RxJava rules an action that
        // arrives before each selected stream has emitted once is dropped, not buffered.
        Observable<JobState> jobState$ = store.select(JobSelectors.selectState);
        Observable<HxhCredentials> hxhCredentials$ = store.select(HxhSelectors.selectCredentials);
        Observable<ClientConfiguration> config$ = store.select(ClientConfigurationSelectors.selectConfig);
        Observable<String> installationId$ = store.select(InstallationConfigurationSelectors.selectInstallationId);

        // Own job: start the download without delay.
        createEffect(TRIGGER_DOWNLOAD_WHEN_REPORT_READY, () -> actions$
                .ofType(HxhGetReportStatusSuccessAction.class)
                .filter(a -> "report_ready".equals(a.status)
                        && a.reportUrl != null && !a.reportUrl.isBlank())
                .withLatestFrom(jobState$, Pair::of)
                .flatMap(data -> {
                    JobState jobState = data.getRight();
                    HxhGetReportStatusSuccessAction action = data.getLeft();
                    // May emit a delete of an outdated local report before the download action.
                    // Both emitted actions follow on the status action.
                    return startDownload(action, jobState, action.jobId, action.reportUrl, action.reportLastUpdated);
                }));

        // Actual download: claim the job first, then run the download on io().
        createEffect("Download report from URL", () -> actions$
                .ofType(HxhReportDownloadAction.class)
                .withLatestFrom(hxhCredentials$, installationId$, config$, DownloadData::new)
                .filter(data -> claimDownload(data.action().jobId))
                .observeOn(Schedulers.io())
                .map(data -> executeDownload(data.action(), data.credentials(),
                        new ThisInstallation(data.installationId(), data.clientConfig().getInstallationId())))
        );

        // Job by different owner: wait, then take over if still missing.
        // Only one timer runs per job.
        createEffect(TRIGGER_DELAYED_DOWNLOAD_FOR_FOREIGN_JOB, () -> actions$
                .ofType(HxhForeignReportStatusAction.class)
                .filter(a -> StringUtils.isNotBlank(a.reportUrl))
                .filter(a -> downloadRegistry.tryStartTimer(a.jobId))
                .flatMap(action -> Observable
                        .timer(takeoverDelayMillis(), TimeUnit.MILLISECONDS, timerScheduler)
                        .withLatestFrom(jobState$, (tick, jobState) -> jobState)
                        .flatMap(jobState -> takeOverDownloadIfStillMissing(action, jobState))
                        // Release the claim when the timer flow is disposed.
                        .doOnDispose(() -> downloadRegistry.finish(action.jobId))
                ));

        // Download completed: publish the staged file as the job's report.
        createEffect(PUBLISH_DOWNLOADED_REPORT, () -> actions$
                .ofType(HxhReportDownloadSuccessAction.class)
                .observeOn(Schedulers.io())
                .withLatestFrom(jobState$, installationId$, config$, PublishData::new)
                .map(data -> publishReport(data.action(), data.jobState(),
                        new ThisInstallation(data.installationId(), data.clientConfig().getInstallationId())))
        );

        // On a published report, withdraw an earlier failure issue and, for report updates only, add a
        // report-updated issue to tell the user that important new information has (possibly) arrived.
        // That issue stays visible for 24 hours regardless whether the user has seen it or not.
        createEffect(UPDATE_JOB_ISSUES_ON_PUBLISHED_REPORT, () -> {
            // Issue state is selected inside the effect factory, so each subscription to this
            // effect gets its own selection.
            Observable<JobIssueState> jobIssueState$ = store.select(JobIssueSelectors.selectState);
            return actions$.ofType(HxhReportDecorateSuccessAction.class)
                .withLatestFrom(jobIssueState$, jobState$, Triple::of)
                // Only bother with updates and withdrawn failures - a first arrival has no earlier issue to correct.
                .filter(data -> {
                    JobIssueState issueState = data.getMiddle();
                    // A decorated job that is missing from the latest JobState snapshot is dropped.
                    Job job = data.getRight()
                            .find(data.getLeft().getEntity())
                            .orElse(null);
                    if (job == null) return false;
                    // A first-time report with no failure issue passes neither test and is
                    // dropped, so no merge action is emitted for it.
                    return isReportUpdate(job) || hasIssue(issueState, job, ECG_REPORT_FAILURE_ISSUE);
                })
                .map(data -> {
                    HxhReportDecorateSuccessAction action = data.getLeft();
                    JobIssueState issueState = data.getMiddle();
                    // The job is looked up again because the filter step does not pass it along;
                    // both lookups use the same snapshot.
                    Job job = data.getRight()
                            .find(action.getEntity())
                            .orElseThrow();
                    // Replace, never accumulate: a report fetched several times must not pile up "updated" issues.
                    // And it resolves an earlier failure in the same stroke.
                    List<JobIssue> updatedIssues = otherEcgIssuesOf(issueState, job,
                            ECG_REPORT_UPDATED_ISSUE, ECG_REPORT_FAILURE_ISSUE);
                    // Only logs; the failure issue was already left out of updatedIssues by
                    // otherEcgIssuesOf.
                    if (hasIssue(issueState, job, ECG_REPORT_FAILURE_ISSUE)) {
                        LOGGER.info("Withdrew the report-failure JobIssue for job {} - the report is there", job.getId());
                    }
                    // For an update, any earlier updated issue was dropped just above and a single
                    // fresh one is added, so each job keeps at most one.
                    if (isReportUpdate(job)) {
                        updatedIssues.add(reportUpdatedIssue(job));
                        LOGGER.info("Created report-updated JobIssue for job {}. Issue will be visible for 24h.", job.getId());
                    }

                    // The array is the job's complete remaining ECG issue set, scoped to this one
                    // job id and the "ECG" group.
                    return (Action) new JobIssuesMergeAction(
                            updatedIssues.toArray(new JobIssue[0]),
                            new String[]{job.getId()},
                            "ECG")
                            .followingOn(action);
                });
        });

        // A failed report becomes a JobIssue, because the report did not arrive.
        createEffect(REPORT_FAILURE_AS_JOB_ISSUE, () -> {
            // Needed to copy the job's other ECG issues into the replacement set.
            Observable<JobIssueState> jobIssueState$ = store.select(JobIssueSelectors.selectState);
            // Both download and decoration failures arrive here, because both build an
            // HxhReportDownloadFailureAction.
            return actions$
                    .ofType(HxhReportDownloadFailureAction.class)
                    .withLatestFrom(jobIssueState$, jobState$, installationId$, config$, FailureIssueData::new)
                    // Only the owning installation reports the failure; a foreign one stays silent.
                    .filter(data -> ownsJob(data.jobState(),
                            new ThisInstallation(data.installationId(), data.clientConfig().getInstallationId()),
                            data.action().jobId))
                    .map(data -> {
                        // Cannot throw for the same snapshot, because ownsJob already returned
                        // false for unknown jobs.
                        Job job = data.jobState().find(data.action().jobId).orElseThrow();
                        // Any earlier failure issue is dropped before a fresh one is added, so
                        // repeated failures leave exactly one failure issue per job.
                        List<JobIssue> updatedIssues = otherEcgIssuesOf(data.issueState(), job, ECG_REPORT_FAILURE_ISSUE);
                        updatedIssues.add(JobIssue.create(job.getId(), "ECG", ECG_REPORT_FAILURE_ISSUE).toBuilder()
                                .message(I18n.$("Data transmission failed."))
                                .build());

                        // Emitted only for the owning installation; the failure action also
                        // releases the download claim through the release effect.
                        return (Action) new JobIssuesMergeAction(
                                updatedIssues.toArray(new JobIssue[0]),
                                new String[]{job.getId()},
                                "ECG")
                                .followingOn(data.action());
                    });
        });

        // The report failed, and now it is there - published by this or another installation.
        // The counterpart of UPDATE_JOB_ISSUES_ON_PUBLISHED_REPORT, which only fires for our own downloads.
        createEffect(WITHDRAW_REPORT_FAILURE_WHEN_REPORT_ARRIVES, () -> {
            Observable<JobIssueState> jobIssueState$ = store.select(JobIssueSelectors.selectState);

            // Jobs loaded from storage and jobs whose deposit-box conflict was resolved are
            // checked the same way; each is paired with its job id, from a.id or a.job.getId().
            Observable<Pair<Action, String>> jobFromDepositBox$ = Observable.merge(
                    actions$.ofType(JobReadSuccessAction.class)
                            .map(a -> Pair.of(a, a.id)),
                    actions$.ofType(JobDepositBoxConflictResolvedAction.class)
                            .map(a -> Pair.of(a, a.job.getId())));

            // flatMap because the check yields either one merge action or none.
            return jobFromDepositBox$.withLatestFrom(jobIssueState$, jobState$, Triple::of)
                    .flatMap(data -> withdrawReportFailureIssue(
                            data.getLeft().getLeft(), data.getLeft().getRight(),
                            data.getMiddle(), data.getRight()));
        });

        // Remove report-updated issues older than 24 hours.
        createEffect("Remove expired report-updated JobIssues", () -> {
            // Runs on each scheduled validation action, not on a timer of its own.
            Observable<JobIssueState> jobIssueState$ = store.select(JobIssueSelectors.selectState);
            return actions$.ofType(JobValidateJobsScheduledAction.class)
                    .withLatestFrom(jobIssueState$, Pair::of)
                    .flatMapIterable(data -> {
                        // Kept so that each emitted merge action can follow on it.
                        JobValidateJobsScheduledAction action = data.getLeft();
                        JobIssueState issueState = data.getRight();

                        // Local wall-clock cutoff. At 10:00 an updated issue dated 09:59 the
                        // previous day is expired, and one dated 10:01 is kept. The issue's
                        // createdAt is the server's report update time, so the 24 hours count from
                        // that update.
                        LocalDateTime cutoff = LocalDateTime.now().minusHours(24);

                        // Find all report-updated issues older than 24 hours
                        List<JobIssue> expiredIssues = issueState.getEntities().stream()
                                .filter(issue -> HxhReportDownloadEffects.ECG_REPORT_UPDATED_ISSUE.equals(issue.getIssueKey()))
                                .filter(issue -> issue.getCreatedAt().isBefore(cutoff))
                                .toList();

                        // flatMapIterable over an empty list emits nothing, so a validation run
                        // with no expired issues changes no state.
                        if (expiredIssues.isEmpty()) {
                            return List.of(); // No expired issues to remove
                        }

                        // Several expired issues of one job end up in one merge action, because
                        // they are grouped by job id below.
                        LOGGER.debug("Found {} expired report-updated issues to remove", expiredIssues.size());

                        // Group expired issues by job ID and remove them
                        var expiredByJob = expiredIssues.stream()
                                .collect(Collectors.groupingBy(JobIssue::getJobId));

                        // One JobIssuesMergeAction per affected job, each holding that job's
                        // complete remaining ECG issue set.
                        return expiredByJob.entrySet().stream()
                                .map(entry -> {
                                    // Keeps the job's ECG issues except report-updated ones older
                                    // than the cutoff; issues of other groups are never part of
                                    // this set.
                                    String jobId = entry.getKey();
                                    // Keep all other ECG issues except expired report-updated ones
                                    List<JobIssue> remainingIssues = issueState.getEntities().stream()
                                            .filter(issue -> jobId.equals(issue.getJobId()))
                                            .filter(issue -> "ECG".equals(issue.getIssueGroupKey()))
                                            .filter(issue -> !HxhReportDownloadEffects.ECG_REPORT_UPDATED_ISSUE.equals(issue.getIssueKey())
                                                    || !issue.getCreatedAt().isBefore(cutoff))
                                            .toList();

                                    LOGGER.info("Removing expired report-updated issue for job {}", jobId);

                                    // Uses the same cutoff as the search above, so an issue cannot
                                    // be judged expired in one step and kept in the other.
                                    return (Action) new JobIssuesMergeAction(
                                            remainingIssues.toArray(new JobIssue[0]),
                                            new String[]{jobId},
                                            "ECG")
                                            .followingOn(action);
                                })
                                .toList();
                    });
        });

        // Hand back the download claim once the download has an outcome: skipped, failed or published.
        createEffect(RELEASE_THE_DOWNLOAD_CLAIM, () -> Observable.merge(
                        actions$.ofType(HxhReportDownloadSkippedAction.class).map(a -> a.jobId),
                        actions$.ofType(HxhReportDownloadFailureAction.class).map(a -> a.jobId),
                        actions$.ofType(HxhReportDecorateSuccessAction.class).map(a -> a.getEntity().getId()))
                .flatMap(jobId -> {
                    // Releases the claim of the job behind any of the three outcomes; a job
                    // without a claim is handed to finish all the same.
                    downloadRegistry.finish(jobId);
                    // The effect only has a side effect and emits no action.
                    return Observable.empty();
                }));

        // Remove this installation's leftover staging file when its job is loaded and the report is already complete.
        createEffect(CLEAN_UP_STAGING_FILE_ON_JOB_LOAD, () -> actions$
                .ofType(JobReadSuccessAction.class)
                .filter(action -> action.isNew)
                .withLatestFrom(jobState$, installationId$, config$, RecoverData::new)
                .flatMap(this::cleanUpStagingFileOnJobLoad)
        );
    }

    /**
     * Withdraws the report-failure issue of a job once the job has a report.
     */
    private Observable<Action> withdrawReportFailureIssue(Action trigger, String jobId,
                                                          JobIssueState issueState, JobState jobState) {
        // All three must hold: the job is known, it has a report reference, and it carries the
        // failure issue under any group.
        Optional<Job> jobWithReport = jobState.find(jobId)
                .filter(job -> job.getReportBlobFileReference() != null)
                .filter(job -> hasIssue(issueState, job, ECG_REPORT_FAILURE_ISSUE));
        // No report yet, or no failure issue to withdraw: nothing is emitted.
        if (jobWithReport.isEmpty()) return Observable.empty();

        Job job = jobWithReport.get();
        LOGGER.info("Withdrew the report-failure JobIssue for job {} - the report is there now, published by this or another installation",
                job.getId());

        // The job's ECG issues without the failure issue replace the current set; the
        // report-updated issue, if any, is kept.
        return Observable.just((Action) new JobIssuesMergeAction(
                otherEcgIssuesOf(issueState, job, ECG_REPORT_FAILURE_ISSUE).toArray(new JobIssue[0]),
                new String[]{job.getId()},
                "ECG")
                .followingOn(trigger));
    }

    private Observable<Action> cleanUpStagingFileOnJobLoad(RecoverData data) {
        // Triggered only for new reads; an id no longer in JobState is skipped silently.
        Optional<Job> job = data.jobState.find(data.action.id);
        job.ifPresent(found -> cleanUpOwnStagingFile(found,
                new ThisInstallation(data.installationId, data.clientConfig.getInstallationId())));
        // The clean-up runs synchronously inside flatMap on the emitting thread, and the effect
        // emits no action.
        return Observable.empty();
    }

    /**
     * Takes over the download of a foreign job if the responsible installation has not delivered the report;
     * otherwise releases the claim.
     */
    private Observable<Action> takeOverDownloadIfStillMissing(
            HxhForeignReportStatusAction action,
            JobState jobState) {

        // Uses the job state snapshot taken when the timer fired, not the one from when the
        // foreign status arrived.
        Optional<Job> job = jobState.find(action.jobId);
        // A vanished job or an up-to-date report ends the takeover here. The timer claim is
        // released at once, and again when the timer flow is disposed.
        if (job.isEmpty() || reportIsUpToDate(job.get(), action.reportLastUpdated)) {
            LOGGER.info("Not taking over the download for job {}: the report is already there", action.jobId);
            downloadRegistry.finish(action.jobId);
            return Observable.empty();
        }

        // The delay is read again for the log, so it shows the current setting rather than the
        // delay actually waited if the setting changed.
        LOGGER.info("Taking over the report download for job {} - the responsible installation did not deliver within {} ms",
                action.jobId, takeoverDelayMillis());
        // From here the takeover follows the same path as an owned job: optional delete, then a
        // download that must still win the download claim.
        return startDownload(action, jobState, action.jobId, action.reportUrl, action.reportLastUpdated);
    }

    /**
     * Whether the final report file exists and, where both markers are known, matches the offered version.
     */
    private boolean reportIsUpToDate(Job job, String offeredLastUpdated) {
        // A job without report info counts as having no published marker.
        HxhReportInfo reportInfo = job.getHxhAiAnalysis().getReportInfo();
        String publishedLastUpdated = reportInfo == null ? null : reportInfo.getReportLastUpdated();
        // No final report file means the report is missing, whatever the markers say.
        if (!reportAlreadyPublished(job)) return false;
        // With either marker blank the existing file is accepted. Offered blank with published "A"
        // gives true; offered "B" with published "A" gives false below.
        if (StringUtils.isBlank(offeredLastUpdated) || StringUtils.isBlank(publishedLastUpdated)) return true;
        // Only a marker unchanged since this version was stored proves the file to be still what is offered.
        return offeredLastUpdated.equals(publishedLastUpdated);
    }

    private Observable<Action> startDownload(Action trigger,
                                             JobState jobState,
                                             String jobId, String reportUrl, String offeredReportLastUpdated) {
        // Built once and shared by both branches, so the download carries the offered last-updated
        // marker either way.
        Action download = new HxhReportDownloadAction(jobId, reportUrl, offeredReportLastUpdated).followingOn(trigger);

        // The local report is not of the same version as the server has: delete it first.
        return outdatedReport(jobState, jobId, offeredReportLastUpdated)
                .map(job -> {
                    // Delete and download are emitted in that order within one Observable.just.
                    LOGGER.info("Dropping the local report of job {} - the server has a newer version", jobId);
                    // Carries the job and its current report reference, so the delete targets the
                    // file that is there now.
                    Action delete = new HxhReportDeleteAction(job, job.getReportBlobFileReference()).followingOn(trigger);
                    return Observable.just(delete, download);
                })
                .orElseGet(() -> Observable.just(download));
    }

    /**
     * The local report, when it is <em>confirmed</em> to be an older version than the one offered.
     */
    private Optional<Job> outdatedReport(JobState jobState, String jobId, String offeredReportLastUpdated) {
        // An empty offered marker never marks a report as outdated, so a server without markers
        // never causes a local delete. A stored "v1" against an offered "v2" does.
        return jobState.find(jobId)
                .filter(job -> job.getReportBlobFileReference() != null)
                .filter(job -> StringUtils.isNotBlank(offeredReportLastUpdated))
                .filter(job -> job.getHxhAiAnalysis().getReportInfo() != null)
                .filter(job -> !offeredReportLastUpdated.equals(job.getHxhAiAnalysis().getReportInfo().getReportLastUpdated()));
    }

    /**
     * Whether the job's final report file exists locally.
     */
    private boolean reportAlreadyPublished(Job job) {
        try {
            // The final name depends only on patient data and job creation time, so the existence
            // check looks for the same file any installation would publish.
            Path finalReport = jobRepository.resolveBlobPath(job, finalReportBlobName(job));
            // A path the repository cannot resolve counts as no report.
            return finalReport != null && Files.exists(finalReport);
        } catch (Exception e) {
            // Any failure, including in building the final name, is read as "no report", which
            // favours downloading over skipping.
            LOGGER.info("Could not check for an existing report of job {}, assuming there is none: {}",
                    job.getId(), e.getMessage());
            return false;
        }
    }

    /**
     * Removes this installation's own staging file, if the report is already complete.
     *
     * <p>The staging files of <em>other</em> installations are not touched.
     */
    private void cleanUpOwnStagingFile(Job job, ThisInstallation thisInstallation) {
        // Computed before the try so the catch can still name the file in its log line.
        String stagingBlobName = thisInstallation.stagingBlobName();

        try {
            // The staging file is removed only when the final report exists; otherwise it is left
            // as it is.
            Path finalReport = jobRepository.resolveBlobPath(job, finalReportBlobName(job));
            if (finalReport != null && Files.exists(finalReport)) {
                // Only this installation's staging name is deleted; the log line is written only
                // when a file was actually removed.
                if (jobRepository.deleteBlobIfExists(job, stagingBlobName)) {
                    LOGGER.info("Removed leftover staging file {} for job {} - the report is already complete",
                            stagingBlobName, job.getId());
                }
            }
        } catch (Exception e) {
            // Cosmetic clean-up at the job's load - it must not hold the job back.
            LOGGER.info("Could not clean up staging file {} for job {}: {}", stagingBlobName, job.getId(), e.getMessage());
        }
    }

    private Action executeDownload(HxhReportDownloadAction action,
                                   HxhCredentials credentials,
                                   ThisInstallation thisInstallation) {
        String jobId = action.jobId;
        // Runs on io() and only after claimDownload succeeded, so each outcome below must lead to
        // an action that releases the claim.
        LOGGER.info("Starting report download for job {}. reportUrl={}", jobId, action.reportUrl);

        try {
            // A plain temp file outside the job's blob storage receives the raw download; only the
            // decorated bytes reach the staging blob.
            Path tempFile = fileUtils.createTempFile(fileUtils.getTempDirectory(), ".pdf");

            // The finally deletes the temp file on every outcome: skip, success or any exception,
            // including the early return below.
            try {
                // verifyChecksum throws IOException on a missing or different checksum, which ends
                // up in the generic catch as a download failure.
                String serverChecksum = downloadTo(tempFile, action.reportUrl, credentials);
                verifyChecksum(tempFile, serverChecksum, jobId);

                // The job may have changed while the download ran.
                Optional<Job> wanted = jobStillWantsReport(jobId, serverChecksum);
                // A skipped action still counts as an outcome, so the download claim is released.
                if (wanted.isEmpty()) return new HxhReportDownloadSkippedAction(jobId).followingOn(action);
                Job job = wanted.get();

                // Decorate the report and store it under this installation's staging name.
                byte[] decorated = ecgReportDecorator.decorateReport(tempFile, job.getPatientData());
                // Always written under this installation's staging name, so a concurrent download
                // by another installation cannot overwrite it.
                BlobFileReference stagingRef = jobRepository.createBlob(job,
                        thisInstallation.stagingBlobName(), new ByteArrayInputStream(decorated));

                LOGGER.info("Staged decorated report for job {}. blob={}, size={}, checksum={}",
                        jobId, stagingRef.getBlobName(), stagingRef.getSizeBytes(), stagingRef.getChecksum());
                // Carries the staging reference plus the server checksum and last-updated marker,
                // which publishReport and the decorate-success action need later.
                return new HxhReportDownloadSuccessAction(jobId, stagingRef, serverChecksum, action.reportLastUpdated).followingOn(action);
            } finally {
                deleteQuietly(tempFile);
            }
        } catch (InterruptedException e) {
            // Restoring the flag keeps the interruption visible to code further up the io()
            // thread.
            Thread.currentThread().interrupt(); // restore interrupt flag
            return downloadFailed(action, "Download interrupted", e);
        } catch (EcgReportDecoratorException e) {
            // Decoration failed: nothing is published, not even the undecorated PDF.
            return decorationFailed(action, e);
        } catch (Exception e) {
            // A message-less exception is reported by class name, so a NullPointerException
            // without a message yields "NullPointerException".
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            return downloadFailed(action, message, e);
        }
    }

    /**
     * Shared by every download error path; the failure action releases the claim and, for the
     * owning installation, raises the failure issue.
     */
    private Action downloadFailed(HxhReportDownloadAction action, String message, Exception cause) {
        String jobId = action.jobId;
        LOGGER.error("Failed to download report for job {}: {}", jobId, message, cause);
        return new HxhReportDownloadFailureAction(jobId, message).followingOn(action);
    }

    /**
     * The job to stage the report for, or empty if the job is gone, hidden, or already holds this report version.
     */
    private Optional<Job> jobStillWantsReport(String jobId, String serverChecksum) {
        // A fresh store read, since the snapshot from the download effect may be minutes old by
        // now.
        Optional<Job> job = store.getValue(JobState.class).find(jobId);

        if (job.isEmpty()) {
            LOGGER.info("Dropped the download of job {}: the job is gone", jobId);
            return Optional.empty();
        }
        // A hidden job no longer receives reports, even though it still exists.
        if (job.get().isHidden()) {
            LOGGER.info("Dropped the download of job {}: the job was hidden meanwhile", jobId);
            return Optional.empty();
        }
        // Matching is by server checksum, so a job already holding the same report version is not
        // downloaded twice.
        if (isAlreadyPublished(job.get(), serverChecksum)) {
            LOGGER.info("Dropped the download of job {}: this report version is already published", jobId);
            return Optional.empty();
        }
        return job;
    }

    /**
     * A decoration-failed download does not result in a published report.
     */
    private Action decorationFailed(HxhReportDownloadAction action, EcgReportDecoratorException cause) {
        String jobId = action.jobId;
        LOGGER.error("Report decoration failed for job {}, nothing published: {}", jobId, cause.getMessage(), cause);
        // Gives the same failure action as a download error, so the owner also sees the failure
        // issue and the claim is released.
        return new HxhReportDownloadFailureAction(jobId, cause.getMessage()).followingOn(action);
    }

    /**
     * Whether this installation owns the job; false if the job is unknown.
     */
    private boolean ownsJob(JobState jobState, ThisInstallation thisInstallation, String jobId) {
        // An unknown job yields false, so a failure for a job removed meanwhile raises no issue.
        return jobState.find(jobId)
                .map(thisInstallation::owns)
                .orElse(false);
    }

    /**
     * The ECG issues of a job, minus those with the given issue keys.
     */
    private static List<JobIssue> otherEcgIssuesOf(JobIssueState issueState, Job job,
                                                   String... withoutIssueKeys) {
        // Varargs allow dropping several keys at once; an empty call keeps all ECG issues of the
        // job.
        List<String> dropped = List.of(withoutIssueKeys);
        // Returns a mutable ArrayList so callers can append the replacement issue. From ECG
        // report-updated, ECG ecg-report-failure, ECG "x" and a non-ECG issue, dropping both keys
        // leaves only ECG "x".
        return issueState.getEntities().stream()
                .filter(issue -> job.getId().equals(issue.getJobId()))
                .filter(issue -> "ECG".equals(issue.getIssueGroupKey()))
                .filter(issue -> !dropped.contains(issue.getIssueKey()))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    private static boolean hasIssue(JobIssueState issueState, Job job, String issueKey) {
        // Matches by job id and issue key only, with no group filter.
        return issueState.getEntities().stream()
                .filter(issue -> job.getId().equals(issue.getJobId()))
                .anyMatch(issue -> issueKey.equals(issue.getIssueKey()));
    }

    /**
     * Whether the server marks the job's report as updated ({@code reportUpdatedAt} is set).
     */
    private static boolean isReportUpdate(Job job) {
        HxhReportInfo reportInfo = job.getHxhAiAnalysis().getReportInfo();
        // Reads only whether reportUpdatedAt is set; a missing report info means no update.
        return reportInfo != null && reportInfo.getReportUpdatedAt() != null;
    }

    /**
     * Issue telling the user that the report was updated, dated at the report's update time.
     */
    private static JobIssue reportUpdatedIssue(Job job) {
        // Called only after isReportUpdate returned true, so reportUpdatedAt is set here.
        return JobIssue.create(job.getId(), "ECG", ECG_REPORT_UPDATED_ISSUE).toBuilder()
                .type(JobIssue.IssueType.UPDATE)
                .message(I18n.$("Report updated"))
                .createdAt(LocalDateTime.ofInstant(job.getHxhAiAnalysis().getReportInfo().getReportUpdatedAt(), ZoneId.systemDefault()))
                .build();
    }

    /**
     * Publishes the staged report, unless the job is gone, hidden, or already holds this report version.
     */
    private Action publishReport(HxhReportDownloadSuccessAction action,
                                 JobState jobState,
                                 ThisInstallation thisInstallation) {
        // Runs on io() with the job state snapshot taken as the success action passed
        // withLatestFrom.
        String jobId = action.jobId;
        Optional<Job> job = jobState.find(jobId);

        if (job.isEmpty()) {
            // The staging file stays in place here because no job is left to resolve its path.
            LOGGER.info("Dropped the downloaded report of job {}: the job is gone", jobId);
            return new HxhReportDownloadSkippedAction(jobId).followingOn(action);
        }

        // Hidden and already-published cases also delete the staging file, through
        // abandonDownload.
        if (job.get().isHidden()) {
            return abandonDownload(action, job.get(), thisInstallation, "the job was hidden meanwhile");
        }
        // Checked a second time because another installation may have published the same version
        // while this one was decorating.
        if (isAlreadyPublished(job.get(), action.serverChecksum)) {
            return abandonDownload(action, job.get(), thisInstallation, "this report version is already published");
        }

        // Only reached for a known, visible job that does not yet hold this server checksum.
        return publish(action, job.get(), thisInstallation);
    }

    /**
     * Renames this installation's staging file to the job's final report name and reports the published blob.
     */
    private Action publish(HxhReportDownloadSuccessAction action,
                           Job job,
                           ThisInstallation thisInstallation) {
        // Every installation computes the same final name for a job, which lets renameFailed
        // detect another installation's earlier publish.
        String finalBlobName = finalReportBlobName(job);

        try {
            // Renames this installation's staging blob onto the final name; any exception goes to
            // renameFailed.
            jobRepository.publishBlob(job, thisInstallation.stagingBlobName(), finalBlobName);
        } catch (Exception e) {
            return renameFailed(action, job, thisInstallation, e);
        }
        LOGGER.info("Published report for job {} as {}", job.getId(), finalBlobName);

        // The published file is the staged one: same checksum and size, new name.
        BlobFileReference publishedReport = new BlobFileReference(finalBlobName,
                action.downloadedReport.getChecksum(), action.downloadedReport.getSizeBytes(), publishedAt(job, finalBlobName));
        // The new reference reuses the staged checksum and size, because the rename keeps the
        // content; the decorate-success action then updates issues and releases the claim.
        return new HxhReportDecorateSuccessAction(job, publishedReport, action.serverChecksum, action.reportLastUpdated).followingOn(action);
    }

    private LocalDateTime publishedAt(Job job, String finalBlobName) {
        // Takes the final file's last-modified time in the system zone.
        try {
            return LocalDateTime.ofInstant(Files.getLastModifiedTime(
                    jobRepository.resolveBlobPath(job, finalBlobName)).toInstant(), ZoneId.systemDefault());
        } catch (Exception e) {
            // Any failure in resolving or reading the file falls back to the current time.
            return LocalDateTime.now();
        }
    }

    /**
     * A failed rename is not necessarily a loss: when another installation published the report first,
     * its file is simply already there.
     */
    private Action renameFailed(HxhReportDownloadSuccessAction action,
                                Job job,
                                ThisInstallation thisInstallation,
                                Exception cause) {
        // Another installation published the final report before our rename.
        if (reportAlreadyPublished(job)) {
            // Treated as an abandoned download rather than a failure, so no failure issue is
            // raised and this staging file is removed.
            return abandonDownload(action, job, thisInstallation, "another installation renamed onto the report first");
        }

        // A rename that failed while no final report exists is a real failure and raises the
        // failure issue for the owner.
        LOGGER.error("Failed to publish report for job {}: {}", job.getId(), cause.getMessage(), cause);
        return new HxhReportDownloadFailureAction(job.getId(), cause.getMessage()).followingOn(action);
    }

    /**
     * Resigns a verified download which must not land - the file is dropped, nothing is published.
     */
    private Action abandonDownload(HxhReportDownloadSuccessAction action,
                                   Job job,
                                   ThisInstallation thisInstallation,
                                   String reason) {
        // Shared by hidden-job, already-published and lost-race outcomes; in each, nothing is
        // published.
        LOGGER.info("Dropped the downloaded report of job {}: {}", job.getId(), reason);
        // Removes only this installation's staging file; a failure to delete is logged and does
        // not change the outcome.
        deleteStagingFileQuietly(job, thisInstallation);
        // The skipped action is the outcome that releases the download claim.
        return new HxhReportDownloadSkippedAction(job.getId()).followingOn(action);
    }

    /**
     * Whether the job already holds a report with the downloaded server checksum.
     */
    private boolean isAlreadyPublished(Job job, String downloadedServerChecksum) {
        // Without report info the published checksum is null, which never matches.
        HxhReportInfo reportInfo = job.getHxhAiAnalysis().getReportInfo();
        String publishedServerChecksum = reportInfo == null ? null : reportInfo.getServerChecksum();
        // All three must hold: a report reference, a known published checksum and the same value,
        // e.g. "ab12" against "ab12".
        return job.getReportBlobFileReference() != null
                && publishedServerChecksum != null
                && publishedServerChecksum.equals(downloadedServerChecksum);
    }

    private void deleteStagingFileQuietly(Job job, ThisInstallation thisInstallation) {
        try {
            // Whether a file was removed is ignored here; only an exception is reported.
            jobRepository.deleteBlobIfExists(job, thisInstallation.stagingBlobName());
        } catch (Exception e) {
            // A locked or otherwise broken staging file must not block the outcome itself.
            LOGGER.info("Could not remove the staging file of job {}: {}", job.getId(), e.getMessage());
        }
    }

    private String finalReportBlobName(Job job) {
        // Patient part, then creation-time part, then ".pdf"; the name depends on nothing
        // installation-specific.
        return ReportFilenameProvider.get(job.getPatientData())
                + ReportFilenameProvider.get(job.getCreatedAt())
                + ".pdf";
    }

    /**
     * @return the server's SHA-256 checksum of the report
     */
    private String downloadTo(Path target, String reportUrl, HxhCredentials credentials) throws IOException, InterruptedException {
        // try-with-resources closes the download result, and with it the body stream, even when
        // the copy throws.
        try (HxhApiClient.DownloadResult result = hxhApiClient.download(reportUrl, credentials, DOWNLOAD_TIMEOUT)) {
            // REPLACE_EXISTING lets the copy write into a path that already exists, which
            // Files.copy would otherwise refuse.
            Files.copy(result.body(), target, StandardCopyOption.REPLACE_EXISTING);
            // The checksum is returned as the server announced it; checking it against the file is
            // left to verifyChecksum.
            return result.serverChecksum();
        }
    }

    private void deleteQuietly(Path tempFile) {
        try {
            // A file that is already gone is not an error.
            Files.deleteIfExists(tempFile);
        } catch (IOException cleanupEx) {
            // Only logged, so a leftover temp file never turns a finished download into a failure.
            LOGGER.warn("Failed to delete temp file {}: {}", tempFile, cleanupEx.getMessage());
        }
    }

    /**
     * @param serverChecksumHex checksum announced by the server
     * @throws IOException if a checksum is missing or unequal
     */
    private void verifyChecksum(Path file, String serverChecksumHex, String jobId) throws IOException {
        // A missing checksum is a failure: an unverified download is never staged.
        if (serverChecksumHex == null || serverChecksumHex.isBlank()) {
            throw new IOException("Server did not provide SHA-256 checksum for job " + jobId);
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Reads the whole file into memory to hash it, so memory use grows with the report
            // size.
            byte[] fileBytes = Files.readAllBytes(file);
            // HexFormat.of() gives lowercase hex, and the comparison below ignores case, so an
            // uppercase server checksum also matches.
            String actualHex = HexFormat.of().formatHex(digest.digest(fileBytes));

            if (!serverChecksumHex.equalsIgnoreCase(actualHex)) {
                throw new IOException("Checksum mismatch for job %s: expected=%s actual=%s"
                        .formatted(jobId, serverChecksumHex, actualHex));
            }

            LOGGER.info("Checksum verified for job {}. checksum={}", jobId, actualHex);
        } catch (NoSuchAlgorithmException e) {
            // IllegalStateException is a RuntimeException, so executeDownload's generic catch
            // turns it into a failure action.
            throw new IllegalStateException("SHA-256 algorithm not available", e);
        }
    }

}
