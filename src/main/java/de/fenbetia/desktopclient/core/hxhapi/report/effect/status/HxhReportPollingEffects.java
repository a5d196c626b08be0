/*
 * Polls a remote report service for the status of ECG jobs and turns the answers into store
 * actions. A report-update timer emits HxhGetReportUpdatesAction, and a batch effect answers each
 * one with one API call covering every eligible job: first a success or failure action, then
 * status actions for jobs whose report timestamp changed. Two more timers, a Quick View timer and
 * a re-poll of completed jobs that have no local report, emit HxhGetReportStatusAction, which a
 * per-job effect resolves on the IO scheduler. Every effect reads the latest job, HXH and
 * configuration state from the shared store streams, and each timer is rebuilt through switchMap
 * when its interval or credential presence changes. A last effect deletes a job's local report
 * blob when asked.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.status;

import de.fenbetia.depositbox.DepositableObject;
import de.fenbetia.desktopclient.configuration.ClientConfigurationSelectors;
import de.fenbetia.desktopclient.configuration.InstallationConfigurationSelectors;
import de.fenbetia.desktopclient.core.hxhapi.HxhAiAnalysis;
import de.fenbetia.desktopclient.core.hxhapi.HxhApiClient;
import de.fenbetia.desktopclient.core.hxhapi.HxhErrorInfo;
import de.fenbetia.desktopclient.core.hxhapi.HxhSelectors;
import de.fenbetia.desktopclient.core.hxhapi.HxhState;
import de.fenbetia.desktopclient.core.hxhapi.report.ReportStatusResponse;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.delete.HxhReportDeleteAction;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.job.JobSelectors;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobStage;
import de.fenbetia.desktopclient.model.job.JobType;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Side effects for HXH batch report status polling.
 *
 * <p>Provides:
 * <ul>
 *   <li>Periodic polling timer — reads interval from HxhState settings, rebuilds timer on change</li>
 *   <li>Batch poll action — collects eligible jobs into a single API call</li>
 * </ul>
 */
@Component
public class HxhReportPollingEffects extends EffectCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(HxhReportPollingEffects.class);
    /**
     * Labels passed to createEffect, one per effect registered in setup.
     */
    private static final String QUICK_VIEW_POLLING_EFFECT_NAME = "Quick View polling timer";
    private static final String REPORT_POLLING_TIMER_EFFECT_NAME = "Report Updates Timer";
    private static final String GET_REPORT_UPDATES_EFFECT_NAME = "Get Report Updates";
    private static final String GET_REPORT_STATUS_EFFECT_NAME = "Get Report Status";
    private static final String REPORT_UPDATE_POLLING_EFFECT_NAME =
            "Report update polling for COMPLETED ECG jobs without report";
    /**
     * First tick of the completed-job re-poll timer comes 5 seconds after each rebuild of that
     * timer, before the configured interval applies.
     */
    private static final Duration REPORT_UPDATE_POLL_INITIAL_DELAY = Duration.ofSeconds(5);
    /**
     * Delay in milliseconds before the first batch-poll tick. It is read inside switchMap each
     * time the timer is rebuilt, so a change to this static field takes effect only on the next
     * rebuild.
     */
    public static long initialReportPollDelayMilliseconds = 30_000L;

    /**
     * Blocking client used both for the batch update call and for single report status calls.
     */
    private final HxhApiClient hxhApiClient;
    /**
     * Used only by the delete effect, to remove a job's report blob.
     */
    private final JobRepository jobRepository;

    /**
     * Only stores its dependencies; no stream is subscribed until setup runs.
     */
    public HxhReportPollingEffects(final Store store,
                                   final HxhApiClient hxhApiClient,
                                   final JobRepository jobRepository) {
        super(store);
        this.hxhApiClient = hxhApiClient;
        this.jobRepository = jobRepository;
    }

    /**
     * Registers all effects once after construction; each createEffect supplier builds one
     * long-lived stream of actions.
     */
    @Override
    @PostConstruct
    public void setup() {
        // Each effect samples these state streams with withLatestFrom, which drops triggers until
        // every sampled stream has emitted at least once.
        final var jobState$ = store.select(JobSelectors.selectState);
        final var hxhState$ = store.select(HxhSelectors.selectState);
        final var clientConfig$ = store.select(ClientConfigurationSelectors.selectConfig);
        final var installationId$ = store.select(InstallationConfigurationSelectors.selectInstallationId);

        // Quick-view status polling at its own reactive interval, separate from the report poll timer below.
        createEffect(QUICK_VIEW_POLLING_EFFECT_NAME, () ->
                hxhState$
                        .map(hxhState -> hxhState.getSettings().quickViewPollInterval())
                        .distinctUntilChanged()
                        .doOnNext(interval -> LOGGER.info("Quick View polling interval: {} seconds", interval.toSeconds()))
                        .switchMap(interval ->
                                Observable.interval(interval.toMillis(), TimeUnit.MILLISECONDS)
                                        .withLatestFrom(jobState$, hxhState$, installationId$, clientConfig$,
                                                (tick, jobState, hxhState, installId, clientConf) ->
                                                        new QuickViewData(jobState, hxhState, installId, clientConf))
                                        .filter(data -> data.hxhState().isValid() && data.hxhState().getCredentials() != null)
                                        .flatMapIterable(data -> createQuickViewStatusActions(
                                                data.jobState(), data.installationId(), data.clientConfig().getInstallationId()))
                        )
                        .doOnError(error -> LOGGER.error("Quick View polling error", error))
                        .onErrorResumeNext(throwable -> Observable.empty())
        );

        // Rebuild the HXH report polling timer whenever the report poll interval or credential validity changes.
        // The interval lifecycle stays inside switchMap so configuration changes do not leak old schedulers.
        createEffect(REPORT_POLLING_TIMER_EFFECT_NAME, () ->
                hxhState$
                        .map(hxhState -> Pair.of(hxhState.getSettings().reportPollInterval(), hxhState.getCredentials() != null))
                        .distinctUntilChanged()
                        .doOnNext(config -> LOGGER.info("Report polling config changed: interval={}s, hasCredentials={}",
                                config.getLeft().toSeconds(), config.getRight()))
                        .switchMap(config -> {
                            // The switchMap disposes the previous interval before this one starts,
                            // so at most one report timer runs at any time.
                            final var interval = config.getLeft();
                            final var hasCredentials = config.getRight();
                            // Losing credentials switches to an empty stream, which stops the old
                            // timer; when credentials come back, the pair changes and a fresh
                            // timer is built.
                            if (!hasCredentials) {
                                LOGGER.debug("Report polling paused: no credentials");
                                return Observable.empty();
                            }
                            // With a 60-second interval and the default delay,
                            // HxhGetReportUpdatesAction is emitted at 30,000 ms, 90,000 ms,
                            // 150,000 ms and so on after the rebuild.
                            return Observable.interval(initialReportPollDelayMilliseconds, interval.toMillis(), TimeUnit.MILLISECONDS)
                                    .map(tick -> (Action) new HxhGetReportUpdatesAction());
                        })
                        .doOnError(error -> LOGGER.error("Report polling timer error", error))
                        .onErrorResumeNext(throwable -> Observable.empty())
        );

        // Batch poll: one API call for all eligible ECG jobs
        createEffect(GET_REPORT_UPDATES_EFFECT_NAME, () ->
                actions$.ofType(HxhGetReportUpdatesAction.class)
                        .withLatestFrom(jobState$, hxhState$, installationId$, clientConfig$,
                                (action, jobState, hxhState, installId, clientConf) ->
                                        new BatchPollData(action, jobState, hxhState, installId, clientConf))
                        .observeOn(Schedulers.io())
                        .flatMapIterable(data -> {
                            // The trigger action is kept so every resulting action can be chained
                            // to it with followingOn.
                            final var action = data.action();
                            final var jobState = data.jobState();
                            final var hxhState = data.hxhState();
                            final var installationId = data.installationId();
                            // Both the current installation id and the one from client
                            // configuration are passed on, because the ownership check accepts
                            // either.
                            final var legacyInstallationId = data.clientConfig().getInstallationId();

                            // The job list comes from the state sampled when the trigger arrived,
                            // not from a later read of the store.
                            final var eligibleJobs = collectEligibleEcgJobs(jobState);
                            // Even with nothing to ask, a success action with an empty UUID list
                            // is emitted, so every trigger that reaches this effect still receives
                            // a success or failure answer.
                            if (eligibleJobs.isEmpty()) {
                                LOGGER.debug("No eligible ECG jobs for batch poll, skipping API call");
                                return List.<Action>of(
                                        new HxhGetReportUpdatesSuccessAction(List.of()).followingOn(action));
                            }

                            // Job ids double as the UUIDs sent to the service and as the keys used
                            // to match the response.
                            final var eligibleUuids = eligibleJobs.stream()
                                    .map(DepositableObject::getId)
                                    .toList();
                            LOGGER.debug("Batch polling report updates for {} job UUIDs", eligibleUuids.size());

                            try {
                                // This is a blocking network call; observeOn(Schedulers.io())
                                // above keeps it off the thread that emitted the trigger.
                                final var response = hxhApiClient.getReportUpdates(
                                        eligibleUuids,
                                        hxhState.getCredentials(),
                                        hxhState.getSettings().requestTimeout());

                                // The merge function matters here: without it, Collectors.toMap
                                // throws IllegalStateException on a repeated key. If two items
                                // both carry UUID "a", the first one wins.
                                final var responseByUuid = response.items().stream()
                                        .collect(Collectors.toMap(
                                                ReportStatusResponse::uuid,
                                                item -> item,
                                                (a, b) -> a)); // On duplicate UUIDs, keep first

                                // Turned into a set for membership checks during validation;
                                // repeated ids collapse into one entry.
                                final var requestedUuidSet = Set.copyOf(eligibleUuids);
                                // Only response UUIDs that were actually requested go into the
                                // success action; unexpected ones are logged and left out.
                                final var returnedUuids = validateBatchPollResponse(requestedUuidSet, responseByUuid);

                                final var actions = new ArrayList<Action>();
                                // The success action is added first, and flatMapIterable keeps
                                // list order, so it is dispatched before any status action from
                                // the same poll.
                                actions.add(new HxhGetReportUpdatesSuccessAction(returnedUuids).followingOn(action));

                                // A job counts as changed only when the response contains it and
                                // its report timestamp differs from the stored one or cannot be
                                // compared.
                                final var changedJobs = eligibleJobs.stream()
                                        .filter(job -> responseByUuid.containsKey(job.getId()))
                                        .filter(job -> hasReportChanged(job, responseByUuid))
                                        .toList();

                                if (!changedJobs.isEmpty()) {
                                    LOGGER.info("Dispatching report status for {} jobs with changed reports", changedJobs.size());
                                    // Jobs from other installations whose report is not yet ready
                                    // map to null and are filtered out, so they produce no action.
                                    changedJobs.stream()
                                            .map(job -> reportStatusActionFor(job, responseByUuid.get(job.getId()),
                                                    installationId, legacyInstallationId))
                                            .filter(Objects::nonNull)
                                            .map(statusAction -> statusAction.followingOn(action))
                                            .forEach(actions::add);
                                }

                                return actions;

                            } catch (InterruptedException e) {
                                // Restores the interrupt flag that catching InterruptedException
                                // cleared, then reports the poll as a failure action instead of
                                // ending the stream.
                                Thread.currentThread().interrupt();
                                final var errorInfo = HxhErrorInfo.classify(e);
                                LOGGER.warn("Batch poll failed: {}", errorInfo.technicalDetails(), e);
                                return List.<Action>of(
                                        new HxhGetReportUpdatesFailureAction(errorInfo.error(), errorInfo.technicalDetails())
                                                .followingOn(action));
                            } catch (IOException e) {
                                // I/O failures become a classified failure action; no status
                                // actions are sent for this poll.
                                final var errorInfo = HxhErrorInfo.classify(e);
                                LOGGER.warn("Batch poll failed: {}", errorInfo.technicalDetails(), e);
                                return List.<Action>of(
                                        new HxhGetReportUpdatesFailureAction(errorInfo.error(), errorInfo.technicalDetails())
                                                .followingOn(action));
                            }
                        })
        );

        // Individual report status fetch
        createEffect(GET_REPORT_STATUS_EFFECT_NAME, () ->
                actions$.ofType(HxhGetReportStatusAction.class)
                        .withLatestFrom(hxhState$, Pair::of)
                        .filter(pair -> pair.getRight().isValid() && pair.getRight().getCredentials() != null)
                        .observeOn(Schedulers.io())
                        .flatMap(pair -> callGetReportStatus(pair.getLeft(), pair.getRight()))
        );

        // Re-poll COMPLETED/RESULT_PROCESSING ECG jobs that have no local report file yet.
        createEffect(REPORT_UPDATE_POLLING_EFFECT_NAME, () ->
                hxhState$
                        .map(hxhState -> Pair.of(hxhState.getSettings().reportUpdatePollInterval(),
                                                 hxhState.getCredentials() != null))
                        .distinctUntilChanged()
                        .doOnNext(config -> LOGGER.info(
                                "Report update re-polling config: interval={}s, hasCredentials={}",
                                config.getLeft().toSeconds(), config.getRight()))
                        .<Action>switchMap(config -> {
                            final var interval = config.getLeft();
                            final var hasCredentials = config.getRight();
                            if (!hasCredentials) {
                                return Observable.<HxhGetReportStatusAction>empty();
                            }
                            return Observable.interval(REPORT_UPDATE_POLL_INITIAL_DELAY.toMillis(),
                                            interval.toMillis(), TimeUnit.MILLISECONDS)
                                    .withLatestFrom(jobState$, installationId$,
                                            clientConfig$.map(ClientConfiguration::getInstallationId),
                                            (tick, jobState, installId, legacyInstallId) ->
                                                    new ReportUpdatePollData(jobState, installId, legacyInstallId))
                                    .flatMapIterable(data -> buildReportUpdatePollActions(
                                            data.jobState(), data.installationId(), data.legacyInstallationId()));
                        })
                        .doOnError(error -> LOGGER.error("Report update re-polling error", error))
                        .onErrorResumeNext(t -> Observable.empty())
        );

        // Delete the local report blob referenced by the delete action.
        createEffect("Delete local report file for HXH", () ->
                actions$.ofType(HxhReportDeleteAction.class)
                        .withLatestFrom(jobState$, Pair::of)
                        .flatMap(data -> {
                            // Pair order comes from withLatestFrom(jobState$, Pair::of): the
                            // action on the left, the sampled job state on the right.
                            final var jobState = data.getRight();
                            final var action = data.getLeft();
                            // The job named by the action must exist in the sampled job state;
                            // otherwise orElseThrow throws NoSuchElementException.
                            final var job = jobState.find(action.getEntity()).orElseThrow();
                            final var blobName = action.getBlobFileReference().getBlobName();
                            // Without a blob name there is nothing to delete, and the action is
                            // ignored.
                            if (blobName != null) {
                                try {
                                    LOGGER.debug("Delete report blob {} for job {}", blobName, job.getId());
                                    jobRepository.deleteBlobIfExists(job, blobName);
                                } catch (final IOException e) {
                                    // The failure is only logged; it does not reach the stream,
                                    // and no failure action is sent.
                                    LOGGER.error("Failed to delete report blob {} for job {}: {}", blobName, job.getId(), e.getMessage());
                                }
                            }
                            // The effect exists only for its side effect and never dispatches an
                            // action.
                            return Observable.empty();
                        })
        );
    }

    /**
     * Collects all ECG jobs eligible for batch polling:
     * type=ECG, not hidden, and in a pollable stage.
     */
    private List<Job> collectEligibleEcgJobs(final JobState jobState) {
        // A report may still change after completion, so completed and validation-ready jobs stay
        // eligible as well as those still waiting.
        final var eligibleStages = EnumSet.of(
                JobStage.WAITING_FOR_REPORT,
                JobStage.RESULT_PROCEESSING,
                JobStage.READY_FOR_VALIDATION,
                JobStage.COMPLETED);

        // All three conditions must hold; a hidden ECG job in WAITING_FOR_REPORT is not polled.
        return jobState.getEntities().stream()
                .filter(job -> job.getType() == JobType.ECG)
                .filter(job -> !job.isHidden())
                .filter(job -> eligibleStages.contains(job.getStage()))
                .toList();
    }

    /**
     * Building report status action for job under ECG job list.
     * If the job is owned by this installation then a success report status is returned; otherwise, if
     * the report is ready, a foreign-job report status is returned. Otherwise no action is returned.
     */
    private Action reportStatusActionFor(final Job job, final ReportStatusResponse item,
                                         final String installationId, final String legacyInstallationId) {
        // Ownership is checked first: an owned job always gets a full status action whatever its
        // status, including the web view URL.
        if (JobState.isJobOwnedByThisInstallation(job, installationId, legacyInstallationId)) {
            return new HxhGetReportStatusSuccessAction(
                    job.getId(),
                    item.status(),
                    item.webViewUrl(),
                    item.reportUrl(),
                    item.reportLastUpdated());
        }
        // A job from another installation gets only the report URL and timestamp, and only once
        // the report is ready.
        if (isReportReady(item)) {
            return new HxhForeignReportStatusAction(job.getId(), item.reportUrl(), item.reportLastUpdated());
        }
        // The caller filters out this null.
        return null;
    }

    private boolean isReportReady(final ReportStatusResponse item) {
        // Both parts must hold: status "report_ready" with a blank report URL is not ready.
        return "report_ready".equals(item.status())
                && StringUtils.isNotBlank(item.reportUrl());
    }

    /**
     * Validates the batch poll response against the requested UUIDs.
     * Logs warnings for missing/unexpected UUIDs and returns the echoed UUIDs.
     */
    private List<String> validateBatchPollResponse(final Set<String> requestedUuids,
                                                   final Map<String, ReportStatusResponse> responseByUuid) {
        // Requested UUIDs with no answer are only logged; those jobs are simply not updated in
        // this round.
        final var missingUuids = requestedUuids.stream()
                .filter(uuid -> !responseByUuid.containsKey(uuid))
                .toList();
        if (!missingUuids.isEmpty()) {
            LOGGER.warn("Batch poll: {} of {} requested UUIDs not in response. Missing: {}",
                    missingUuids.size(), requestedUuids.size(), missingUuids);
        }

        // UUIDs the service returned without being asked for are also only logged.
        final var unexpectedUuids = responseByUuid.keySet().stream()
                .filter(uuid -> !requestedUuids.contains(uuid))
                .toList();
        if (!unexpectedUuids.isEmpty()) {
            LOGGER.warn("Batch poll: {} unexpected UUIDs in response (not requested). Unexpected: {}",
                    unexpectedUuids.size(), unexpectedUuids);
        }

        // Order follows the map's key iteration, not the order of the request.
        return responseByUuid.keySet().stream()
                .filter(requestedUuids::contains)
                .toList();
    }

    /**
     * Checks if the report has changed based on timestamp comparison.
     * Returns true if the report has changed OR if either timestamp is missing
     * (safe default: treat as changed).
     */
    private boolean hasReportChanged(final Job job, final Map<String, ReportStatusResponse> responseByUuid) {
        // A job absent from the response is never treated as changed.
        final var item = responseByUuid.get(job.getId());
        if (item == null) {
            return false;
        }

        final var newTimestamp = item.reportLastUpdated();
        // A missing remote timestamp cannot prove the report unchanged, so the job is treated as
        // changed and a status action is sent.
        if (StringUtils.isBlank(newTimestamp)) {
            return true;
        }

        // Get the stored timestamp from job's report info
        final var reportInfo = job.getHxhAiAnalysis().getReportInfo();
        final var storedTimestamp = reportInfo.getReportLastUpdated();

        // No stored timestamp yet, for example before the first report arrives, also counts as
        // changed.
        if (storedTimestamp == null) {
            return true;
        }

        // Timestamps are compared as plain strings, so two strings for the same instant in
        // different formats still count as a change.
        return !Objects.equals(storedTimestamp, newTimestamp);
    }

    /**
     * Builds the list of {@link HxhGetReportStatusAction} entities for ECG jobs that are
     * COMPLETED or RESULT_PROCESSING, owned by this installation, and have no local report file yet.
     */
    private List<HxhGetReportStatusAction> buildReportUpdatePollActions(
        final JobState jobState,
        final String installationId,
        final String legacyInstallationId) {
        // Unlike the batch poll, this list does not exclude hidden jobs, and it includes only jobs
        // owned by this installation that have no report blob reference yet.
        final var eligibleJobs = jobState.getEntities().stream()
                .filter(job -> job.getType() == JobType.ECG)
                .filter(job -> job.getStage() == JobStage.COMPLETED
                               || job.getStage() == JobStage.RESULT_PROCEESSING)
                .filter(job -> job.getReportBlobFileReference() == null)
                .filter(job -> JobState.isJobOwnedByThisInstallation(job, installationId, legacyInstallationId))
                .toList();

        if (!eligibleJobs.isEmpty()) {
            LOGGER.debug("Report update re-poll: {} ECG COMPLETED jobs without local report", eligibleJobs.size());
        }

        // Each action goes through the single-status effect, which fetches that job's status
        // separately.
        return eligibleJobs.stream()
                .map(job -> new HxhGetReportStatusAction(job.getId()))
                .toList();
    }

    /**
     * Creates GetReportStatus actions for each quick view pending job locally owned.
     */
    private List<Action> createQuickViewStatusActions(
        final JobState jobState,
        final String installationId,
        final String legacyInstallationId
    ) {
        // Selection depends only on the HXH analysis stage and ownership, not on job type or job
        // stage.
        final var eligibleJobs = jobState.getEntities().stream()
                .filter(job -> job.getHxhAiAnalysis().getStage() == HxhAiAnalysis.HxhStage.WAITING_FOR_QUICK_VIEW)
                .filter(job -> JobState.isJobOwnedByThisInstallation(job, installationId, legacyInstallationId))
                .toList();

        if (!eligibleJobs.isEmpty()) {
            LOGGER.debug("Dispatching GetReportStatus for {} Quick View jobs", eligibleJobs.size());
        }

        // The cast widens each element so the list matches the List<Action> that flatMapIterable
        // expects.
        return eligibleJobs.stream()
                .map(job -> (Action) new HxhGetReportStatusAction(job.getId()))
                .toList();
    }

    /**
     * Calls getReportStatus for an individual job and emits success/failure actions.
     */
    private Observable<Action> callGetReportStatus(final HxhGetReportStatusAction action, final HxhState state) {
        // The job id is captured before the callable so the error handler can still name the job.
        final var jobId = action.jobId;
        // fromCallable delays the blocking call until subscription, which happens on the IO thread
        // set by observeOn before flatMap.
        return Observable.fromCallable(() -> {
            final var optResponse = hxhApiClient.getReportStatus(
                    jobId,
                    state.getCredentials(),
                    state.getSettings().requestTimeout());

            // An empty answer becomes a failure action rather than an error, so that job's polling
            // can continue on later ticks.
            if (optResponse.isEmpty()) {
                LOGGER.info("Poll for job {}: not found in batch response", jobId);
                return new HxhGetReportStatusFailureAction(jobId, "Report not found")
                        .followingOn(action);
            }

            final var response = optResponse.get();
            LOGGER.info("Poll response for job {}: status={}, quickViewAvailable={}, reportUrl={}",
                    jobId, response.status(), response.isQuickViewAvailable(), response.reportUrl());
            return new HxhGetReportStatusSuccessAction(
                    jobId,
                    response.status(),
                    response.webViewUrl(),
                    response.reportUrl(),
                    response.reportLastUpdated())
                    .followingOn(action);
        }).onErrorReturn(error -> {
            if (error instanceof InterruptedException) {
                LOGGER.info("Poll interrupted for job {}: {}", jobId, error.getMessage());
                // Restores the interrupt flag, which the interrupted blocking call will have
                // cleared.
                Thread.currentThread().interrupt();
            } else {
                LOGGER.info("Poll failed for job {}: {}", jobId, error.getMessage());
            }
            return new HxhGetReportStatusFailureAction(jobId, error.getMessage())
                    .followingOn(action);
        });
    }

}
