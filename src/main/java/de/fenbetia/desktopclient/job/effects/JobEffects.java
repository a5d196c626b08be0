/*
 * Turns job-related store actions into follow-up actions and side effects. It builds new jobs for
 * manual, GDT and measurement-driven creation, merges partial edits under field permissions,
 * hides, deletes and resets jobs, and starts a GDT export once a report is decorated. A shared
 * stream compares the JobState before and after every store action: one branch upserts each
 * changed job into the repository, and the other emits a JobChangedAction per changed job. Most
 * effects read state through withLatestFrom, so an action that arrives before the selected state
 * has emitted once is dropped. Repository and merge failures become failure actions or an error
 * notification.
 */
package de.fenbetia.desktopclient.job.effects;

import de.fenbetia.depositbox.DepositableObject;
import de.fenbetia.desktopclient.configuration.ClientConfigurationSelectors;
import de.fenbetia.desktopclient.configuration.InstallationConfigurationSelectors;
import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.DeviceSelectors;
import de.fenbetia.desktopclient.core.device.DeviceState;
import de.fenbetia.desktopclient.core.entity.JobMerger;
import de.fenbetia.desktopclient.core.entity.permission.EntityPermissionSelectors;
import de.fenbetia.desktopclient.core.entity.permission.EntityPermissionSet;
import de.fenbetia.desktopclient.core.entity.permission.EntityPermissionState;
import de.fenbetia.desktopclient.core.entity.permission.FieldAuthorization;
import de.fenbetia.desktopclient.core.entity.permission.effect.update.EntityPermissionSetUpdateAction;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.decorate.HxhReportDecorateSuccessAction;
import de.fenbetia.desktopclient.core.integration.Integration;
import de.fenbetia.desktopclient.core.integration.gdt.effect.export.GdtPerformFileExportAction;
import de.fenbetia.desktopclient.core.notification.Notification;
import de.fenbetia.desktopclient.core.notification.NotificationSeverity;
import de.fenbetia.desktopclient.core.notification.actions.NotificationAction;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.job.JobSelectors;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.actions.JobChangeAction;
import de.fenbetia.desktopclient.job.actions.JobChangeSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobChangedAction;
import de.fenbetia.desktopclient.job.actions.JobCreateAction;
import de.fenbetia.desktopclient.job.actions.JobCreateFromGdtFileAction;
import de.fenbetia.desktopclient.job.actions.JobCreateFromMeasurementsAction;
import de.fenbetia.desktopclient.job.actions.JobCreateSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobDeleteAction;
import de.fenbetia.desktopclient.job.actions.JobDeleteFailureAction;
import de.fenbetia.desktopclient.job.actions.JobDeleteSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobDepositBoxInitializeAction;
import de.fenbetia.desktopclient.job.actions.JobHideAction;
import de.fenbetia.desktopclient.job.actions.JobHideSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobReadSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobResetPreparedAction;
import de.fenbetia.desktopclient.job.actions.JobResetToReadyForAssignmentAction;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobSource;
import de.fenbetia.desktopclient.model.job.JobStage;
import de.fenbetia.desktopclient.model.job.JobType;
import de.fenbetia.desktopclient.model.job.exam.EcgExamSettings;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The effects are registered only when setup runs; the generated JobEffects$DI registers setup as
 * a post-construct hook after calling this constructor.
 */
@Component
public class JobEffects extends EffectCreator {

  private static final Logger LOGGER = LoggerFactory.getLogger(JobEffects.class);

  /**
   * These public constants serve as the effect names for the two consumers of jobStateChanges$,
   * the persist effect and the announce effect.
   */
  public static final String EFFECT_AUTO_PERSIST = "Persist changed jobs on JobState change";
  public static final String EFFECT_ANNOUNCE_CHANGES = "Announce changed jobs on JobState change";

  // Actions whose resulting job changes are not written back to the repository.
  private static final Set<Class<?>> PERSIST_SKIP_ACTIONS =
      Set.of(
          JobReadSuccessAction.class,
          JobDepositBoxInitializeAction.class
          );

  // Actions whose resulting job changes are not announced.
  private static final Set<Class<?>> ANNOUNCE_SKIP_ACTIONS =
      Set.of(
          JobDepositBoxInitializeAction.class,
          // Emitted BY announce — skip to prevent a self-referential loop.
          JobChangedAction.class);
  /**
   * Used by the auto-persist effect (upsert) and the delete effect; both catch its exceptions and
   * turn them into a notification or a failure action.
   */
  private final JobRepository jobRepository;
  /**
   * Combines a job from state with a partial job in the change effect, limited to the fields the
   * permission set allows.
   */
  private final JobMerger jobMerger;

  public JobEffects(
      Store store,
      JobRepository jobRepository,
      JobMerger jobMerger,
      JobWorkflowEffects jobWorkflowEffects) {
    // The store is handed to EffectCreator; the inherited store field is what the effects and the
    // deferred jobStateChanges$ read.
    super(store);
    this.jobRepository = jobRepository;
    this.jobMerger = jobMerger;
  }

  @Override
  @PostConstruct
  public void setup() {

    // The change effect below applies an edit only if a permission set exists for the job; without
    // this update, a JobChangeAction for a freshly read job ends in the error notification.
    createEffect(
        "Create EntityPermissionSet for Job on read",
        () ->
            actions$
                .ofType(JobReadSuccessAction.class)
                .map(action -> new EntityPermissionSetUpdateAction<>(action.getEntity())));

    // Created jobs need a permission set for the same reason; here the update is chained to the
    // create action with followingOn.
    createEffect(
        "Create EntityPermissionSet for Job on create",
        () ->
            actions$
                .ofType(JobCreateSuccessAction.class)
                .map(
                    action ->
                        new EntityPermissionSetUpdateAction<>(action.getEntity())
                            .followingOn(action)));
    // After any JobState change that carries new or updated Jobs, emit one JobChangedAction per
    // changed Job.
    createEffect(
        EFFECT_ANNOUNCE_CHANGES,
        () ->
            jobStateChanges$
                .observeOn(Schedulers.io())
                .filter(change -> !ANNOUNCE_SKIP_ACTIONS.contains(change.action().getClass()))
                .flatMap(
                    change ->
                        Observable.fromIterable(change.changedJobs())
                            .map(job -> new JobChangedAction(job).followingOn(change.action()))));

    // When a HxH decorate report succeeds for a GDT job, trigger the GDT file export
    createEffect(
        "Trigger GDT export on HxhReportDecorateSuccess",
        () -> {
          // The job state is sampled when the decorate success arrives, so the lookup sees the job
          // as it stood at that moment.
          Observable<JobState> jobState$ = store.select(JobSelectors.selectState);
          // Only actions whose entity is a job in state and on the GDT integration pass; any other
          // report success produces nothing.
          return actions$
              .ofType(HxhReportDecorateSuccessAction.class)
              .withLatestFrom(jobState$, Pair::of)
              .filter(
                  data ->
                      data.getRight()
                          .find(data.getLeft().getEntity())
                          .filter(job -> job.isOnIntegration(IntegrationMode.GDT))
                          .isPresent())
              .flatMap(
                  data -> {
                    var action = data.getLeft();
                    // orElseThrow cannot fail here, because the filter above found the same job in
                    // the same state snapshot.
                    var job = data.getRight().find(action.getEntity()).orElseThrow();
                    // Both conditions must hold: for example, a GDT job at an earlier stage, or
                    // one without a report blob reference, emits nothing.
                    if (job.getStage() == JobStage.RESULT_PROCEESSING
                        && job.getReportBlobFileReference() != null) {
                      // A further gate on the integration's own stage decides whether the export
                      // action is actually emitted.
                      return gdtExportActionsIfReady(job, action);
                    }
                    return Observable.empty();
                  });
        });

    // Manual creation needs both the client configuration and the installation id; a create action
    // that arrives before both have emitted is dropped by withLatestFrom.
    createEffect(
        "Create Job",
        () -> {
          // guarding integration
          Observable<ClientConfiguration> clientConfig$ =
              store.select(ClientConfigurationSelectors.selectConfig);
          // The installation id becomes both the creator and the responsible installation of the
          // new job.
          Observable<String> installationId$ =
              store.select(InstallationConfigurationSelectors.selectInstallationId);

          return actions$
              .ofType(JobCreateAction.class)
              .withLatestFrom(clientConfig$, installationId$, Triple::of)
              .flatMap(
                  data -> {
                    ClientConfiguration config = data.getMiddle();

                    // --- integration check ---
                    if (config.isExternallyDriven()) {
                      // Manual job creation is not used while any integration is active.
                      LOGGER.warn(
                          "Manual job creation disabled while integrations {} are active. No job created.",
                          config.getActiveIntegrations());
                      // The action is swallowed: no success or failure action follows, only the
                      // warning log.
                      return Observable.empty();
                    }

                    String installationId = data.getRight();
                    // Each action gets a new random UUID, so two create actions give two distinct
                    // jobs.
                    var job =
                        Job.builder()
                            .id(UUID.randomUUID().toString())
                            .createdBy(installationId)
                            .responsibleInstallationId(installationId)
                            .build();
                    LOGGER.debug("Job Created {}", job.getId());
                    // The success action feeds the permission-set effect above, which creates the
                    // job's permission set.
                    return Observable.just(new JobCreateSuccessAction(job).followingOn(data.getLeft()));
                  });
        });

    // Unlike manual creation, this path has no isExternallyDriven check, so GDT-driven creation
    // runs while integrations are active.
    createEffect(
        "Create Job from GdtFile",
        () -> {
          Observable<String> installationId$ =
              store.select(InstallationConfigurationSelectors.selectInstallationId);

          // map gives exactly one success action per GDT create action, once the installation id
          // has emitted.
          return actions$
              .ofType(JobCreateFromGdtFileAction.class)
              .withLatestFrom(installationId$, Pair::of)
              .map(
                  data -> {
                    JobCreateFromGdtFileAction action = data.getLeft();
                    String installationId = data.getRight();

                    // The source, the GDT integration data and the patient data all come from the
                    // action; no stage is set on the builder.
                    var job = Job.builder().id(UUID.randomUUID().toString())
                        .createdBy(installationId)
                        .responsibleInstallationId(installationId)
                        .jobSource(JobSource.GDT)
                        .integration(action.getGdt())
                        .patientData(action.getPatientData()).build();

                    // Only ECG jobs get explicit exam settings; other job types are built without
                    // them.
                    if (action.getJobType() == JobType.ECG) {
                      // ECG jobs get default ECG exam settings
                      job = job.with(b -> b.examSettings(EcgExamSettings.builder().build()));
                    }

                    LOGGER.debug("Job created from gdt {}", job.getId());
                    return new JobCreateSuccessAction(job).followingOn(action);
                  });
        });

    // Jobs created from device measurements begin at stage=CREATE_FROM_MEASUREMENTS.
    createEffect(
        "Create Job from Measurements",
        () -> {
          Observable<String> installationID$ =
              store.select(InstallationConfigurationSelectors.selectInstallationId);
          // The device state confirms that the measuring device is still connected when the action
          // is handled.
          Observable<DeviceState> deviceState$ = store.select(DeviceSelectors.selectState);
          return actions$
              .ofType(JobCreateFromMeasurementsAction.class)
              .withLatestFrom(installationID$, deviceState$, Triple::of)
              .flatMap(data -> {
                var action = data.getLeft();
                var installationId = data.getMiddle();
                var deviceState = data.getRight();

                var device = action.device;
                // For example, a device unplugged between the measurement and this action leads to
                // a warning and no job; a null device is rejected the same way.
                if(device == null || deviceState.find(device).isEmpty()) {
                    // The ternary keeps the log call from dereferencing a null device.
                    LOGGER.warn("Ignoring {} because device {} is no longer connected", action.type, device == null ? "<none>" :  device.getConnectionUuid());
                    return Observable.empty();
                }

                // The stage timestamp is set to now together with the stage, and the exam settings
                // and prepared device are taken from the action.
                var job = Job.builder()
                    .id(UUID.randomUUID().toString())
                    .createdBy(installationId)
                    .responsibleInstallationId(installationId)
                    .stage(JobStage.CREATE_FROM_MEASUREMENTS)
                    .jobStageChangedAt(Instant.now())
                    .examSettings(action.examSettings)
                    .preparedDevice(device)
                    .build();
                return Observable.just(new JobCreateSuccessAction(job).followingOn(action));
              });
        });

    // Each changed job is upserted on the io scheduler. A successful write emits nothing, and each
    // failing job emits its own notification, so two failures in one change give two notifications
    // while the other jobs are still attempted.
    createEffect(
        EFFECT_AUTO_PERSIST,
        () ->
            jobStateChanges$
                .observeOn(Schedulers.io())
                .filter(change -> !PERSIST_SKIP_ACTIONS.contains(change.action().getClass()))
                .flatMap(
                    change ->
                        Observable.fromIterable(change.changedJobs())
                            .flatMap(
                                changedJob -> {
                                  try {
                                    // Upsert is used because changedJobs holds both new jobs and
                                    // updated jobs.
                                    jobRepository.upsert(changedJob);
                                    LOGGER.debug(
                                        "Auto-persisted job {} (triggered by {})",
                                        changedJob.getId(),
                                        change.action().type);
                                    // Success is silent: the effect only produces an action when
                                    // persisting fails.
                                    return Observable.empty();
                                  } catch (Exception e) {
                                    LOGGER.error("Failed to persist Job {}", changedJob.getId(), e);
                                    // The notification is chained to the store action whose state
                                    // change failed to persist.
                                    return Observable.just(
                                        new NotificationAction(changesNotAppliedNotification())
                                            .followingOn(change.action()));
                                  }
                                })));

    // An exception and a false return from the repository both end in a failure action.
    createEffect(
        "Delete Job",
        () ->
            actions$
                .ofType(JobDeleteAction.class)
                .map(
                    action -> {
                      // Stays false if delete throws, which routes the exception case to
                      // JobDeleteFailureAction.
                      boolean deleted = false;

                      try {
                        // Only the id is passed to the repository; the success and failure actions
                        // carry the whole entity from the action.
                        deleted = jobRepository.delete(action.getEntity().getId());
                      } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                      }

                      if (deleted) {
                        return new JobDeleteSuccessAction(action.getEntity()).followingOn(action);
                      }
                      return new JobDeleteFailureAction(action.getEntity()).followingOn(action);
                    }));

    // A partial edit is merged into the job as it currently stands in state, restricted by that
    // job's permission set.
    createEffect(
        "Process Job Change via partial job data (e.g. job-details.component form)",
        () -> {
          Observable<JobState> jobState$ = store.select(JobSelectors.selectState);
          Observable<EntityPermissionState> entityPermissionState$ = store.select(EntityPermissionSelectors.selectState);
          return actions$
              .ofType(JobChangeAction.class)
              .withLatestFrom(jobState$, entityPermissionState$, Triple::of)
              .map(
                  data -> {
                    JobChangeAction action = data.getLeft();

                    try {
                      JobState jobState = data.getMiddle();
                      EntityPermissionState entityPermissionState = data.getRight();

                      // The permission set is looked up from the found job, so a missing job also
                      // leaves permissionSet empty.
                      Optional<Job> job = jobState.find(action.getJobId());
                      Optional<EntityPermissionSet> permissionSet = job.flatMap(entityPermissionState::find);

                      if (job.isPresent() && permissionSet.isPresent()) {
                        // Only the requested fields that the permission set allows are writable,
                        // and the merge copies just those from the partial job.
                        var writableFields = FieldAuthorization.writable(action.getFields(), permissionSet.get());
                        var mergedJob = jobMerger.merge(
                            job.get(),
                            action.getPartialJob(),
                            writableFields);
                        // The cast gives both lambda branches the common type Action, so map can
                        // return either the success action or the notification.
                        return (Action) new JobChangeSuccessAction(mergedJob).followingOn(action);
                      }
                      // This branch also fires when the job itself is missing, because
                      // permissionSet is then empty too.
                      if (permissionSet.isEmpty()) {
                        LOGGER.error(
                            "No permission set for {}-{} not present in state.",
                            Job.class.getSimpleName(),
                            action.getJobId());
                      }

                    } catch (Exception e) {
                      LOGGER.error(e.getMessage(), e);
                    }
                    // Every path without a successful merge ends here, including exceptions, a
                    // missing job and a missing permission set.
                    return new NotificationAction(changesNotAppliedNotification())
                        .followingOn(action);
                  });
        });

    createEffect(
        "Hide Job",
        () ->
            actions$
                .ofType(JobHideAction.class)
                .map(
                    action -> {
                      // The hidden copy is built from the job carried by the action, not from the
                      // current job state.
                      Job job = action.job.with(b -> b.hidden(true));
                      return new JobHideSuccessAction(job).followingOn(action);
                    }));

    createEffect(
        "Move Job from Device",
        () -> {
          Observable<JobState> jobState$ = store.select(JobSelectors.selectState);
          return actions$
              .ofType(JobResetToReadyForAssignmentAction.class)
              .withLatestFrom(jobState$, Pair::of)
              .flatMap(
                  data -> {
                    JobResetToReadyForAssignmentAction action = data.getLeft();
                    JobState jobState = data.getRight();
                    // A job is looked up by the action's reference token; if none matches, the
                    // effect emits nothing.
                    var findJob = jobState.findJobForReferenceToken(action.referenceToken);
                    if (findJob.isPresent()) {
                      Job job = findJob.get();
                      return Observable.<Action> just(
                          new JobResetPreparedAction(job).followingOn(action));
                    }
                    return Observable.<Action> empty();
                  });
        });
  }

  /**
   * Error notification shown when a job change could not be applied or persisted.
   */
  private static Notification changesNotAppliedNotification() {
    // A new notification is built on each call, with the message passed through I18n.$.
    return Notification.builder()
        .message(
            I18n.$(
                "The changes could not be applied. Please try again."
                    + " If the problem persists, please restart the software."))
        .severity(NotificationSeverity.ERROR)
        .build();
  }

  // -------------------------------------------------------------------------
  // JobState change observation
  // -------------------------------------------------------------------------

  /** An action together with the jobs it changed in the store. */
  private record JobStateChange(Action action, List<Job> changedJobs) {}

  /** Internal sliding window for the scan accumulator. */
  private record Snapshot(JobState previous, Action action, JobState current) {}

  /**
   * One {@link JobStateChange} per store action that changes any {@link Job}.
   *
   * <p>The scan seed (the state at subscription time) is skipped, so each emission compares
   * the job state before and after an action. The stream is shared between the persist and
   * announce effects.
   */
  private final Observable<JobStateChange> jobStateChanges$ =
      Observable.<Snapshot> defer(
              () ->
                  store.scan(
                      new Snapshot(null, null, store.getValue(JobState.class)),
                      (acc, a) ->
                          new Snapshot(acc.current(), a, store.getValue(JobState.class)))
                  )
          .skip(1)
          .observeOn(Schedulers.io())
          .map(snap -> new JobStateChange(snap.action(),
                                          findChangedJobs(snap.previous(), snap.current())))
          .filter(c -> !c.changedJobs().isEmpty())
          .share();

  /**
   * Returns the jobs in curr that are new or differ by equals from the job with the same id in
   * prev, in curr's order. For example, prev {A1, B} and curr {A2, B, C} give [A2, C]. Jobs
   * removed from state are not reported.
   */
  private static List<Job> findChangedJobs(JobState prev, JobState curr) {
    // A null prev gives an empty map, so every job in curr counts as changed; a duplicate id in
    // prev makes Collectors.toMap throw.
    var oldMap = prev != null
        ? prev.getEntities().stream().collect(Collectors.toMap(DepositableObject::getId, Function.identity()))
        : Map.<String, Job>of();

    return curr.getEntities().stream()
        .filter(job -> !job.equals(oldMap.get(job.getId())))
        .toList();
  }

  private Observable<Action> gdtExportActionsIfReady(Job job, Action action) {
      // Only the READY_TO_EXPORT integration stage lets the export through; every other stage
      // emits nothing.
      if(Integration.stageOf(job.getIntegration()) != Integration.STAGE.READY_TO_EXPORT) {
          return Observable.empty();
      }
      return Observable.just((Action)new GdtPerformFileExportAction(job).followingOn(action));
  }
}
