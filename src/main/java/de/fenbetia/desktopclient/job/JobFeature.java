/*
 * Holds the client's job list and turns each dispatched action into a new JobState. The
 * constructor registers one case per action class, and most cases look up the stored job, change a
 * few fields through the immutable `with` builders, and return the unchanged state when the job is
 * absent. Cases registered through onLogged also log a per-job diff of old and new state, except
 * while the deposit box is initializing. That phase is tracked in the depositBoxInitializing
 * field, which the reducer cases themselves set and clear. Private helpers derive HxH report info,
 * integration stages and the log text, so every case keeps the same rules.
 */
package de.fenbetia.desktopclient.job;

import de.fenbetia.depositbox.BlobFileReference;
import de.fenbetia.depositbox.DepositableObject;
import de.fenbetia.desktopclient.core.device.effect.prepare.DevicePrepareSuccessAction;
import de.fenbetia.desktopclient.core.device.effect.read.recording.DeviceReadRecordingSuccessAction;
import de.fenbetia.desktopclient.core.device.effect.read.settings.DeviceHolterRecordingTooShortAction;
import de.fenbetia.desktopclient.core.device.type.DeviceTypeName;
import de.fenbetia.desktopclient.core.entity.JobMerger;
import de.fenbetia.desktopclient.core.entity.permission.FieldAuthorization;
import de.fenbetia.desktopclient.core.hxhapi.HxhAiAnalysis;
import de.fenbetia.desktopclient.core.hxhapi.report.HxhReportInfo;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.decorate.HxhReportDecorateSuccessAction;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.delete.HxhReportDeleteAction;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.status.HxhGetReportStatusSuccessAction;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.upload.EcgGtmUploadAction;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.upload.EcgGtmUploadFailureAction;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.upload.EcgGtmUploadSuccessAction;
import de.fenbetia.desktopclient.core.integration.Integration;
import de.fenbetia.desktopclient.core.integration.effect.export.IntegrationExportPreparedAction;
import de.fenbetia.desktopclient.core.integration.gdt.GdtIntegration;
import de.fenbetia.desktopclient.core.integration.gdt.effect.export.GdtPerformFileExportFailureAction;
import de.fenbetia.desktopclient.core.integration.gdt.effect.export.GdtPerformFileExportSuccessAction;
import de.fenbetia.desktopclient.core.integration.gdt.effect.export.GdtWorkflowCompletedAction;
import de.fenbetia.desktopclient.core.integration.gdt.effect.import_.GdtImportFileDeletedAction;
import de.fenbetia.desktopclient.core.integration.hl7.report.effect.export.Hl7PerformExportAction;
import de.fenbetia.desktopclient.core.integration.hl7.report.effect.export.Hl7PerformExportFailureAction;
import de.fenbetia.desktopclient.core.integration.hl7.report.effect.export.Hl7PerformExportSuccessAction;
import de.fenbetia.desktopclient.core.integration.hl7.report.effect.export.Hl7WorkflowCompletedAction;
import de.fenbetia.desktopclient.core.update.effect.forced.ApplicationForcedUpdateRequiredAction;
import de.fenbetia.desktopclient.job.actions.JobChangeSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobCreateSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobDeleteSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobDepositBoxConflictResolvedAction;
import de.fenbetia.desktopclient.job.actions.JobDepositBoxInitializeAction;
import de.fenbetia.desktopclient.job.actions.JobDepositBoxInitializeFailureAction;
import de.fenbetia.desktopclient.job.actions.JobDepositBoxInitializeSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobHideSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobReadSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobReportCreateSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobResetPreparedAction;
import de.fenbetia.desktopclient.job.actions.JobSelectAction;
import de.fenbetia.desktopclient.job.actions.JobStageTransitionAction;
import de.fenbetia.desktopclient.job.actions.JobValidateSuccessAction;
import de.fenbetia.desktopclient.job.effect.update.JobUpdateAction;
import de.fenbetia.desktopclient.job.workflow.JobGuards;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobStage;
import de.fenbetia.desktopclient.model.job.JobType;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.models.OnReducer;
import de.fenbetia.rx.store.Feature;

import io.avaje.inject.Component;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The generated builder creates and registers this feature with a no-argument constructor, and
 * only when no such bean is present yet.
 */
@Component
public class JobFeature extends Feature<JobState> {
    public static final long JOB_LIFE_TIME_IN_DAYS = 30;

    private static final Logger LOGGER = LoggerFactory.getLogger(JobFeature.class);
    /**
     * Shared instance used only by the JobUpdateAction case to work out which fields the stored
     * job currently allows to change.
     */
    private static final JobEntityPermissionPolicy POLICY = new JobEntityPermissionPolicy();
    /**
     * Merges the listed fields of an incoming job into the stored job for JobUpdateAction.
     */
    private static final JobMerger MERGER = new JobMerger();

    /**
     * True from JobDepositBoxInitializeAction until the success, failure or forced-update action
     * arrives. While true, logJobChanges writes nothing. It is written inside reducer lambdas, so
     * it changes exactly when those actions are reduced.
     */
    private boolean depositBoxInitializing;

    /**
     * Returns a copy of the job with the new stage and jobStageChangedAt set to the current clock
     * time, so two calls never give equal jobs. The stage-transition case uses it after its checks
     * pass.
     */
    public static Job changeStage(final Job job, final JobStage toStage) {
        return job.with(builder -> builder.jobStageChangedAt(Instant.now()).stage(toStage));
    }

    public JobFeature() {
        // The feature is registered under the name "job".
        super("job");
        // Cases built with `findAndUpdate(...).orElse(state)` return the same state object when
        // the job is missing, which lets logJobChanges skip them by reference. Cases built with
        // `upsertAs` insert or replace the job. JobCreateSuccess first advances imported HL7
        // orders. JobUpdateAction changes nothing when it is marked incoming, when the job is
        // absent, or when FieldAuthorization rejects any of its fields. Otherwise it merges the
        // fields and drops the report if the summary changed. The HL7 export cases and some others
        // use plain `on`, so their changes are never logged.
        createReducer(JobState.initialState(),
                onLogged(JobCreateSuccessAction.class,
                        (state, action) ->
                                state.<JobState>upsertAs(advanceImportedHl7Order(action.getEntity()))),
                onLogged(JobChangeSuccessAction.class,
                        (state, action) ->
                                state.<JobState>findAndUpdate(action.getEntity(),
                                        job -> action.getEntity()
                                ).orElse(state)),
                onLogged(JobUpdateAction.class,
                        (state, action) ->
                                state.find(action.getEntity().getId())
                                        .filter(current -> !action.incoming)
                                        .filter(current -> FieldAuthorization.rejected(action.getFields(), POLICY.getPermissions(current)).isEmpty())
                                        .map(current -> state.<JobState>upsertAs(dropReportIfSummaryChanged(current,
                                                MERGER.merge(current, action.getEntity(), action.getFields()))))
                                        .orElse(state)),
                onLogged(JobReadSuccessAction.class,
                        (state, action) ->
                                state.<JobState>upsertAs(action.getEntity())),
                onLogged(JobDepositBoxConflictResolvedAction.class,
                        (state, action) -> state.<JobState>upsertAs(action.job)),
                onLogged(JobHideSuccessAction.class,
                        (state, action) ->
                                state.<JobState>findAndUpdate(action.getEntity(),
                                        job -> job.with(j -> j.hidden(action.getEntity().isHidden())))
                                        .orElse(state)
                ),
                onLogged(JobReportCreateSuccessAction.class,
                        (state, action) ->
                                state.<JobState>findAndUpdate(action.getEntity(),
                                                storeJob -> storeJob.with(j -> j.reportBlobFileReference(action.blobFileReference)))
                                        .orElse(state)),
                onLogged(IntegrationExportPreparedAction.class,
                        (state, action) -> state.<JobState>findAndUpdate(action.getEntity(),
                                job -> job.with(j -> j.integration(reopenedForExport(job)))).orElse(state)),
                onLogged(GdtPerformFileExportSuccessAction.class,
                        (state, action) -> state.<JobState>findAndUpdate(action.getEntity(),
                                job -> job.with(j -> j.integration(action.getEntity().getIntegration()))).orElse(state)),
                onLogged(GdtPerformFileExportFailureAction.class,
                        (state, action) -> state.<JobState>findAndUpdate(action.getEntity(),
                                job -> job.with(j -> j.integration(job.getIntegration().withStage(action.getEntity().getIntegration().getStage())))).orElse(state)),
                on(Hl7PerformExportAction.class,
                        (state, action) -> state.<JobState>findAndUpdate(action.getEntity(),
                                job -> job.with(j -> j.integration(job.getIntegration().withStage(Integration.STAGE.EXPORT_QUEUED)))).orElse(state)),
                on(Hl7PerformExportSuccessAction.class,
                        (state, action) -> state.<JobState>findAndUpdate(action.getEntity(),
                                job -> job.with(j -> j.integration(job.getIntegration().withStage(action.getEntity().getIntegration().getStage())))).orElse(state)),
                on(Hl7PerformExportFailureAction.class,
                        (state, action) -> state.<JobState>findAndUpdate(action.getEntity(),
                                job -> job.with(j -> j.integration(job.getIntegration().withStage(action.getEntity().getIntegration().getStage())))).orElse(state)),
                onLogged(JobResetPreparedAction.class,
                        (state, action) -> state.<JobState>findAndUpdate(action.getEntity(),
                                job -> job.with(j -> j.preparedDevice(null))).orElse(state)),
                onLogged(DeviceReadRecordingSuccessAction.class,
                        (state, action) -> state.<JobState>findAndUpdate(action.getEntity(),
                                storeJob -> {
                                    // responsibleInstallationId is set to the same value as
                                    // recordingReadOutBy, so the installation that read the
                                    // recording becomes responsible for the job.
                                    var updated = storeJob.with(j -> j
                                            .recording(action.recording)
                                            .recordingReadOutBy(action.recordingReadOutBy)
                                            .responsibleInstallationId(action.recordingReadOutBy)
                                    );

                                    // The recording and device null checks come before
                                    // getDeviceType, so a readout without a recording or device
                                    // simply leaves this false instead of failing. All six
                                    // conditions must hold: an ECG job, on GDT, with no HxH token,
                                    // and an HXR_EDF device.
                                    boolean isHxrEdfGdt = storeJob.getType() == JobType.ECG
                                            && storeJob.isOnIntegration(IntegrationMode.GDT)
                                            && !action.hasHxhToken
                                            && action.recording != null
                                            && action.recording.getDevice() != null
                                            && action.recording.getDevice().getDeviceType().getName() == DeviceTypeName.HXR_EDF;

                                    // For such jobs the GDT integration jumps straight to
                                    // FINISHED. The stage is built from storeJob's integration,
                                    // which `updated` left as it was.
                                    if (isHxrEdfGdt) {
                                        updated = updated.with(j -> j.integration(
                                                storeJob.getIntegration().withStage(Integration.STAGE.FINISHED))
                                        );
                                        LOGGER.debug("Set GDT stage to FINISHED for HXR_EDF job {}", storeJob.getId());
                                    }

                                    // In every other case only the three recording fields differ
                                    // from the stored job.
                                    return updated;
                                }).orElse(state)),
                onLogged(GdtWorkflowCompletedAction.class,
                        (state, action) -> state.<JobState>findAndUpdate(action.getEntity(),
                                job -> job.with(j -> j
                                        .integration(job.getIntegration().withStage(Integration.STAGE.FINISHED))
                                )).orElse(state)),
                on(Hl7WorkflowCompletedAction.class,
                        (state, action) -> state.<JobState>findAndUpdate(action.getEntity(),
                                job -> job.with(j -> j
                                        .integration(job.getIntegration().withStage(Integration.STAGE.FINISHED))
                                )).orElse(state)),
                onLogged(GdtImportFileDeletedAction.class,
                        (state, action) -> state.<JobState>findAndUpdate(action.getEntity(),
                                job -> job.with(j -> j.integration(job.getIntegration().withStage(Integration.STAGE.WAITING_FOR_EXAMINATION)))
                        ).orElse(state)),
                onLogged(JobDeleteSuccessAction.class,
                        (state, action) ->
                                state.removeOneAs(action.getEntity())),
                onLogged(JobDepositBoxInitializeAction.class, (state, action) -> {
                    // The flag is set inside the reducer, before logJobChanges runs for this same
                    // action, so clearing every job here is not logged job by job.
                    depositBoxInitializing = true;
                    // Empties the job list so the deposit box load fills it from scratch.
                    return state.removeAllAs();
                }),
                on(JobDepositBoxInitializeSuccessAction.class, (state, action) -> {
                    // Logging resumes from the next logged action on. The state itself is left as
                    // it is.
                    depositBoxInitializing = false;
                    return state;
                }),
                on(JobDepositBoxInitializeFailureAction.class, (state, action) -> {
                    // A failed initialization clears the flag too, so logging does not stay
                    // switched off.
                    depositBoxInitializing = false;
                    return state;
                }),
                on(ApplicationForcedUpdateRequiredAction.class, (state, action) -> {
                    // A forced update also clears the flag, in case initialization never finishes.
                    depositBoxInitializing = false;
                    return state;
                }),
                onLogged(JobSelectAction.class,
                        (state, action) ->
                                state.select(action.getEntity())),
                onLogged(DevicePrepareSuccessAction.class,
                        (state, action) -> {
                            // The job is found by the id of the action's job, and only
                            // preparedDevice and sentToDeviceDate are copied from it. Every other
                            // stored field keeps its value.
                            final Job actionJob = action.getEntity();
                            return state.<JobState>findAndUpdate(actionJob.getId(),
                                    storeJob -> storeJob.with(
                                            j -> j.preparedDevice(actionJob.getPreparedDevice())
                                                    .sentToDeviceDate(actionJob.getSentToDeviceDate())
                                    )
                            ).orElse(state);
                        }),
                on(JobStageTransitionAction.class,
                        (state, action) -> {
                            // A transition is applied only after three checks. The job must exist,
                            // it must still be in fromStage, and a target stage must be given.
                            // Each failed check logs an error and returns the state unchanged.
                            final Optional<Job> jobOpt = state.find(action.getJobId());
                            if (jobOpt.isEmpty()) {
                                LOGGER.error("Stage transition failed: job {} not found in state", action.getJobId());
                                return state;
                            }

                            Job job = jobOpt.get();

                            // Validate precondition
                            if (job.getStage() != action.getFromStage()) {
                                // Acts as an optimistic check. If the job already moved, say to
                                // stage B while the action expects A, the stale transition is
                                // dropped rather than applied.
                                LOGGER.error("Stage transition rejected: job {} is in stage {}, expected {}",
                                        action.getJobId(), job.getStage(), action.getFromStage());
                                return state;
                            }

                            final JobStage targetStage = action.getToStage();

                            // Checked after the fromStage test, so a stale action is reported as
                            // rejected even when its target is missing.
                            if (targetStage == null) {
                                LOGGER.error("Missing target stage for job {}", action.getJobId());
                                return state;
                            }

                            LOGGER.info("Workflow transition: job {} from {} to {} (triggered by {})",
                                    action.getJobId(), action.getFromStage(), action.getToStage(), action.getTriggeredBy());

                            // changeStage also stamps jobStageChangedAt, so a transition to the
                            // same stage still yields a changed job.
                            final Job updated = changeStage(job, targetStage);

                            // upsertAs replaces the stored job, which the earlier find proved to
                            // exist.
                            return state.<JobState>upsertAs(updated);
                        }),
                on(DeviceHolterRecordingTooShortAction.class,
                        (state, action) -> {
                            // findAndUpdate is never called with a null entity, and a null entity
                            // just logs and keeps the state.
                            if (action.getEntity() == null) {
                                LOGGER.info("DeviceHolterRecordingTooShortAction has null entity, skipping");
                                return state;
                            }
                            return state.<JobState>findAndUpdate(action.getEntity(),
                                    job -> {
                                        LOGGER.info("Cleared recording data for job {} (recording too short: {} min)",
                                                job.getId(), action.recordTimeInMinutes);
                                        // Removes the recording together with the preparation
                                        // data, so the job no longer holds a recording or a
                                        // prepared device.
                                        return job.with(j -> j
                                                .recording(null)
                                                .sentToDeviceDate(null)
                                                .preparedDevice(null));
                                    }
                            ).orElse(state);
                        }),
                onLogged(EcgGtmUploadAction.class,
                        (state, action) -> state.<JobState>findAndUpdate(action.getEntity(),
                                job -> {
                                    LOGGER.debug("HxH stage -> UPLOADING_GTM_FILE for job {}", job.getId());
                                    // The three GTM upload cases only set the HxH stage:
                                    // UPLOADING_GTM_FILE on start, WAITING_FOR_QUICK_VIEW on
                                    // success and UPLOAD_FAILED on failure. The report info stays
                                    // as it was.
                                    return withHxhStage(job, HxhAiAnalysis.HxhStage.UPLOADING_GTM_FILE);
                                }).orElse(state)),
                onLogged(EcgGtmUploadSuccessAction.class,
                        (state, action) -> state.<JobState>findAndUpdate(action.getEntity(),
                                job -> withHxhStage(job, HxhAiAnalysis.HxhStage.WAITING_FOR_QUICK_VIEW))
                                .orElse(state)),
                onLogged(EcgGtmUploadFailureAction.class,
                        (state, action) -> state.<JobState>findAndUpdate(action.getEntity(),
                                job -> withHxhStage(job, HxhAiAnalysis.HxhStage.UPLOAD_FAILED))
                                .orElse(state)),
                onLogged(HxhGetReportStatusSuccessAction.class,
                        (state, action) -> {
                            // Status polls count only while the job waits for its quick view.
                            // Polls for a missing job, or ones that arrive after the stage has
                            // moved on, leave the state unchanged.
                            if (!isWaitingForQuickView(state, action.jobId)) {
                                return state;
                            }
                            // Merges the polled values into the report info and may advance the
                            // stage to WAITING_FOR_REPORT.
                            return updateQuickViewProgress(state, action);
                        }),
                onLogged(HxhReportDecorateSuccessAction.class,
                        (state, action) -> state.<JobState>findAndUpdate(action.getEntity(),
                                job -> {
                                    LOGGER.info("HxhReportDecorateSuccess completed report for job:{} filename:{}",
                                            job.getId(), action.blobFileReference.getBlobName());

                                    Integration updatedIntegration = job.getIntegration();
                                    // The integration is promoted to READY_TO_EXPORT only when all
                                    // three conditions hold: the job is on GDT or HL7, the job
                                    // stage is RESULT_PROCEESSING, and the integration is still
                                    // WAITING_FOR_EXAMINATION. In any other combination it is kept
                                    // unchanged.
                                    if (isOnItsIntegration(job)
                                            && job.getStage() == JobStage.RESULT_PROCEESSING
                                            && updatedIntegration.getStage() == Integration.STAGE.WAITING_FOR_EXAMINATION) {
                                        updatedIntegration = updatedIntegration.withStage(Integration.STAGE.READY_TO_EXPORT);
                                    }

                                    // A final copy is needed because the lambda below cannot
                                    // capture the reassigned variable.
                                    final Integration finalIntegration = updatedIntegration;
                                    // Computed outside the builder lambda, so a checksum change is
                                    // detected against the report info stored before this action.
                                    final HxhReportInfo updatedReportInfo = reportInfoForCompletedReport(
                                            job, action.blobFileReference, action.serverChecksum, action.reportLastUpdated);

                                    // The finished report is stored in two places, as the job's
                                    // report blob and as the downloaded report in the report info,
                                    // and the HxH stage becomes COMPLETED.
                                    return job.with(j -> j
                                            .reportBlobFileReference(action.blobFileReference)
                                            .hxhAiAnalysis(job.getHxhAiAnalysis()
                                                    .with(a -> a
                                                            .stage(HxhAiAnalysis.HxhStage.COMPLETED)
                                                            .reportInfo(updatedReportInfo)))
                                            .integration(finalIntegration)
                                    );
                                }).orElse(state)),
                onLogged(JobValidateSuccessAction.class,
                        (state, action) -> state.<JobState>findAndUpdate(action.getEntity(),
                                job -> {
                                    // Only the first branch that matches applies. For example, a
                                    // job with a report URL whose HxH stage is COMPLETED on GDT at
                                    // WAITING_FOR_EXAMINATION skips the first two branches and
                                    // moves to READY_TO_EXPORT.
                                    Job updateJob = job;

                                    final HxhAiAnalysis.HxhStage hxhStage = job.getHxhAiAnalysis().getStage();
                                    // isNotEmpty counts a whitespace-only URL as present, while
                                    // the quick-view code uses isNotBlank.
                                    final boolean hasUrl = StringUtils.isNotEmpty(action.reportUrl);
                                    final boolean reportInProgress = HxhAiAnalysis.HxhStage.WAITING_FOR_REPORT == hxhStage;

                                    // The job is left alone while a report is downloading or being
                                    // decorated, so this validation does not interrupt it.
                                    if (hasUrl && reportInProgress) {
                                        LOGGER.info("JobValidateSuccess: no changes to job because report is downloading/decorating. Job:{}", job.getId());
                                    } else if (!hasUrl && JobGuards.hasHxhAnalysis(job)) {
                                        LOGGER.info("Cleared local report for job {} (regeneration or API failure during validation)", job.getId());
                                        updateJob = clearDownloadedReport(job);
                                    } else if (isOnItsIntegration(job) && !isExchangeAlreadyConfirmed(job.getIntegration().getStage())) {
                                        LOGGER.info("Move integration stage for job {} to READY_TO_EXPORT", job.getId());
                                        updateJob = job.with(j -> j.integration(job.getIntegration().withStage(Integration.STAGE.READY_TO_EXPORT)));
                                    }

                                    return updateJob;
                                }).orElse(state)),
                onLogged(HxhReportDeleteAction.class,
                        (state, action) -> state.<JobState>findAndUpdate(action.getEntity(),
                                JobFeature::clearDownloadedReport).orElse(state))
        );
    }

    /**
     * Wraps a reducer so that, after it runs, the difference between the old and new state is
     * logged under the action's simple class name.
     */
    private <A extends Action> ReducerCase<JobState, A> onLogged(Class<A> actionClass, OnReducer<JobState, A> reducer) {
        return on(actionClass, (state, action) -> {
            JobState newState = reducer.apply(state, action);
            // Runs after the reducer, so a flag the reducer changes already affects the logging
            // for this same action.
            logJobChanges(actionClass.getSimpleName(), state, newState);
            return newState;
        });
    }

    private void logJobChanges(String actionName, JobState oldState, JobState newState) {
        // Checking for the same reference is enough to skip cases that fell back to
        // `orElse(state)`. The log-level check avoids building the id map when nothing would be
        // written.
        if (depositBoxInitializing || oldState == newState || !LOGGER.isInfoEnabled()) {
            return;
        }

        // Collectors.toMap throws IllegalStateException if two jobs share an id, so the log step
        // expects ids to be unique.
        Map<String, Job> oldById = oldState.getEntities().stream()
                .collect(Collectors.toMap(DepositableObject::getId, Function.identity()));
        for (Job newJob : newState.getEntities()) {
            // Removing each matched job from the map leaves only the jobs that the new state no
            // longer holds.
            Job oldJob = oldById.remove(newJob.getId());
            if (oldJob == null) {
                LOGGER.info("Job {} added by {} (stage: {})", newJob.getId(), actionName, stageOf(newJob));
                continue;
            }
            // Jobs equal to their old version are not logged.
            if (!oldJob.equals(newJob)) {
                LOGGER.info("Job {} updated by {}: {}", newJob.getId(), actionName, describeChanges(oldJob, newJob));
            }
        }
        // Whatever is left in the map is absent from the new state and is logged as removed.
        oldById.values().forEach(removed -> LOGGER.info("Job {} removed by {}", removed.getId(), actionName));
    }

    /**
     * Builds a comma-separated list of the tracked fields that differ. For example, a stage change
     * from A to B plus hiding the job gives "stage: A -> B, hidden: false -> true".
     */
    private static String describeChanges(Job oldJob, Job newJob) {
        StringBuilder changes = new StringBuilder();
        appendChange(changes, "stage", stageOf(oldJob), stageOf(newJob));
        appendChange(changes, "integrationStage", integrationStageOf(oldJob), integrationStageOf(newJob));
        appendChange(changes, "hxhStage", hxhStageOf(oldJob), hxhStageOf(newJob));
        appendChange(changes, "hxhReportStatus", hxhReportStatusOf(oldJob), hxhReportStatusOf(newJob));
        // The recording and prepared device are reduced to "none" or "present", so their contents
        // are never written.
        appendChange(changes, "recording", presenceOf(oldJob.getRecording()), presenceOf(newJob.getRecording()));
        appendChange(changes, "report", blobNameOf(oldJob.getReportBlobFileReference()),
                blobNameOf(newJob.getReportBlobFileReference()));
        appendChange(changes, "hidden", oldJob.isHidden(), newJob.isHidden());
        appendChange(changes, "preparedDevice", presenceOf(oldJob.getPreparedDevice()), presenceOf(newJob.getPreparedDevice()));
        appendChange(changes, "sentToDeviceDate", oldJob.getSentToDeviceDate(), newJob.getSentToDeviceDate());
        // Patient data and findings appear only as "changed", and their values never reach the
        // log.
        appendChangeWithoutDetails(changes, "patientData", oldJob.getPatientData(), newJob.getPatientData());
        appendChangeWithoutDetails(changes, "findings", oldJob.getFindings(), newJob.getFindings());
        // Jobs that differ only in untracked fields still get a non-empty description.
        if (changes.isEmpty()) {
            return "other fields changed";
        }
        return changes.toString();
    }

    /**
     * Objects.equals makes the comparison null-safe. The separator is added only once a previous
     * entry exists, and null values print as "null".
     */
    private static void appendChange(StringBuilder changes, String fieldName, Object oldValue, Object newValue) {
        if (Objects.equals(oldValue, newValue)) {
            return;
        }
        if (!changes.isEmpty()) {
            changes.append(", ");
        }
        changes.append(fieldName).append(": ").append(oldValue).append(" -> ").append(newValue);
    }

    /**
     * Same rules as appendChange, but the values are left out of the text.
     */
    private static void appendChangeWithoutDetails(StringBuilder changes, String fieldName, Object oldValue, Object newValue) {
        if (Objects.equals(oldValue, newValue)) {
            return;
        }
        if (!changes.isEmpty()) {
            changes.append(", ");
        }
        changes.append(fieldName).append(": changed");
    }

    /**
     * Returns the stage as text, or null if the job has no stage.
     */
    private static Object stageOf(Job job) {
        return job.getStage() == null ? null : job.getStage().toString();
    }

    private static Object integrationStageOf(Job job) {
        return Integration.stageOf(job.getIntegration());
    }

    /**
     * Returns null when the job has no HxH analysis, so it can be diffed safely.
     */
    private static Object hxhStageOf(Job job) {
        return job.getHxhAiAnalysis() == null ? null : job.getHxhAiAnalysis().getStage();
    }

    /**
     * Returns null when the analysis or its report info is missing.
     */
    private static Object hxhReportStatusOf(Job job) {
        return job.getHxhAiAnalysis() == null || job.getHxhAiAnalysis().getReportInfo() == null
                ? null : job.getHxhAiAnalysis().getReportInfo().getStatus();
    }

    private static String presenceOf(Object value) {
        return value == null ? "none" : "present";
    }

    /**
     * Reports are compared by blob name only.
     */
    private static Object blobNameOf(BlobFileReference reference) {
        return reference == null ? null : reference.getBlobName();
    }

    /**
     * Returns false when the job is not in the state.
     */
    private static boolean isWaitingForQuickView(JobState state, String jobId) {
        return state.find(jobId)
                .map(job -> job.getHxhAiAnalysis().getStage() == HxhAiAnalysis.HxhStage.WAITING_FOR_QUICK_VIEW)
                .orElse(false);
    }

    /**
     * The stage moves to WAITING_FOR_REPORT only when this poll itself carries a non-blank
     * quick-view URL. A URL stored earlier does not count, so a poll without one keeps the job
     * waiting.
     */
    private static JobState updateQuickViewProgress(JobState state, HxhGetReportStatusSuccessAction action) {
        return state.<JobState>findAndUpdate(action.jobId, job -> {
            LOGGER.info("HxhGetReportStatusSuccess updated the quick view of job:{} status:{}", job.getId(), action.status);
            final HxhReportInfo updatedReportInfo = quickViewReportInfo(job, action);
            final HxhAiAnalysis.HxhStage stage = StringUtils.isNotBlank(action.quickViewUrl)
                    ? HxhAiAnalysis.HxhStage.WAITING_FOR_REPORT
                    : HxhAiAnalysis.HxhStage.WAITING_FOR_QUICK_VIEW;
            return job.with(j -> j.hxhAiAnalysis(job.getHxhAiAnalysis()
                    .with(a -> a.reportInfo(updatedReportInfo).stage(stage))));
        }).orElse(state);
    }

    /**
     * Each of status, quickViewUrl and reportUrl is replaced only by a non-blank polled value,
     * otherwise the stored value stays. reportLastUpdated is set only when the poll provides it.
     * For example, a blank status with a new quick-view URL keeps the old status and stores the
     * new URL.
     */
    private static HxhReportInfo quickViewReportInfo(Job job, HxhGetReportStatusSuccessAction action) {
        final HxhReportInfo current = job.getHxhAiAnalysis().getReportInfo();
        return current.with(r -> {
            r.status(StringUtils.isNotBlank(action.status) ? action.status : current.getStatus())
                    .quickViewUrl(StringUtils.isNotBlank(action.quickViewUrl) ? action.quickViewUrl : current.getQuickViewUrl())
                    .reportUrl(StringUtils.isNotBlank(action.reportUrl) ? action.reportUrl : current.getReportUrl());
            if (StringUtils.isNotBlank(action.reportLastUpdated)) {
                r.reportLastUpdated(action.reportLastUpdated);
            }
            return r;
        });
    }

    /**
     * A report counts as an update only when both checksums are non-null and differ, and only then
     * is reportUpdatedAt stamped. A first download, with no stored checksum, is not an update.
     * downloadedReport and serverChecksum are always overwritten, even by a null checksum.
     */
    private static HxhReportInfo reportInfoForCompletedReport(Job job, BlobFileReference report, String serverChecksum, String reportLastUpdated) {
        final HxhReportInfo reportInfo = job.getHxhAiAnalysis().getReportInfo();
        final HxhReportInfo.HxhReportInfoBuilder builder = reportInfo.toBuilder();
        final String previousServerChecksum = reportInfo.getServerChecksum();
        final boolean isUpdate = previousServerChecksum != null && serverChecksum != null && !previousServerChecksum.equals(serverChecksum);

        if (isUpdate) {
            LOGGER.info("HxhReportDecorateSuccess detected a report update for job:{} oldServerChecksum:{} newServerChecksum:{}",
                    job.getId(), previousServerChecksum, serverChecksum);
            builder.reportUpdatedAt(Instant.now());
        }
        if (StringUtils.isNotBlank(reportLastUpdated)) {
            builder.reportLastUpdated(reportLastUpdated);
        }
        return builder.downloadedReport(report).serverChecksum(serverChecksum).build();
    }

    /**
     * Drops the stored report once the findings summary has changed, since the
     * rendered report no longer matches it. The HxH analysis stage is left
     * untouched.
     */
    private static Job dropReportIfSummaryChanged(Job before, Job after) {
        // Equal summaries, including both being null because there are no findings, keep the
        // merged job as it is.
        if (Objects.equals(summaryOf(before), summaryOf(after))) {
            return after;
        }
        return after.with(j -> j.reportBlobFileReference(null));
    }

    /**
     * Null when the job has no findings, so a job that gains or loses findings with a non-null
     * summary also drops its report.
     */
    private static String summaryOf(Job job) {
        return job.getFindings() == null ? null : job.getFindings().getSummary();
    }

    /**
     * Used both when validation finds no report URL and on HxhReportDeleteAction.
     */
    private static Job clearDownloadedReport(Job job) {
        final HxhReportInfo previousReportInfo = job.getHxhAiAnalysis().getReportInfo();
        // Only reportUpdatedAt, serverChecksum and quickViewUrl are carried into the new report
        // info. The stored checksum remains available, so a later completed report with another
        // checksum is still recognised as an update.
        final HxhReportInfo keptReportInfo = HxhReportInfo.builder()
                .reportUpdatedAt(previousReportInfo.getReportUpdatedAt())
                .serverChecksum(previousReportInfo.getServerChecksum())
                .quickViewUrl(previousReportInfo.getQuickViewUrl())
                .build();
        // The report blob is removed and the stage returns to WAITING_FOR_REPORT, so the job again
        // waits for a report.
        return job.with(j -> j
                .reportBlobFileReference(null)
                .hxhAiAnalysis(job.getHxhAiAnalysis()
                        .with(a -> a
                                .stage(HxhAiAnalysis.HxhStage.WAITING_FOR_REPORT)
                                .reportInfo(keptReportInfo))));
    }

    @Override
    public Class<?> getEntityClass() {
        // The store uses this to tie the feature to the Job entity type.
        return Job.class;
    }

    /**
     * Changes only the HxH stage and keeps the analysis's report info.
     */
    private Job withHxhStage(Job job, HxhAiAnalysis.HxhStage stage) {
        return job.with(j -> j.hxhAiAnalysis(job.getHxhAiAnalysis().with(a -> a.stage(stage))));
    }

    /**
     * Clears the export file and moves the integration back to
     * READY_TO_EXPORT so the export can run again.
     */
    private static Integration reopenedForExport(Job job) {
        // Used by IntegrationExportPreparedAction, so a prepared export always starts from
        // READY_TO_EXPORT without the previous export file.
        return GdtIntegration.updated(job.getIntegration(), g -> g.exportFile(null))
                .withStage(Integration.STAGE.READY_TO_EXPORT);
    }

    private static boolean isOnItsIntegration(final Job job) {
        // True for jobs on either file exchange, GDT or HL7. These are the only integrations whose
        // stages the report and validation cases move.
        return job.isOnIntegration(IntegrationMode.GDT) || job.isOnIntegration(IntegrationMode.HL7);
    }

    /**
     * Moves a freshly imported HL7 order straight on to
     * WAITING_FOR_EXAMINATION.
     */
    private static Job advanceImportedHl7Order(final Job job) {
        // Applied only when a job is created. GDT jobs, and HL7 jobs in any stage other than
        // FILE_IMPORTED, are returned unchanged.
        if (job.isOnIntegration(IntegrationMode.HL7)
                && Integration.STAGE.FILE_IMPORTED.equals(job.getIntegration().getStage())) {
            return job.with(j ->
                    j.integration(job.getIntegration().withStage(Integration.STAGE.WAITING_FOR_EXAMINATION)));
        }
        return job;
    }

    private static boolean isExchangeAlreadyConfirmed(final Integration.STAGE stage) {
        // CONSUMED and FINISHED both mean the exchange has finished, so validation leaves such
        // integrations where they are.
        return stage == Integration.STAGE.CONSUMED || stage == Integration.STAGE.FINISHED;
    }
}
