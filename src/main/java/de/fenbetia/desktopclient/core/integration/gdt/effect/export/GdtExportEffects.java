/*
 * Drives GDT file export as a chain of store effects, each reacting to one action type and reading
 * the latest configuration and job state. A manual request either asks for confirmation when a
 * sequential export file is still pending or goes on to a manual perform action. That becomes a
 * prepared action and then a perform action built from the stored job. The perform step calls the
 * GDT service and emits success plus workflow completion, or a failure that requeues the job.
 * While GDT is active a scheduler emits poll actions, and each poll sends the oldest queued job
 * straight to the perform step.
 */
package de.fenbetia.desktopclient.core.integration.gdt.effect.export;

import static de.fenbetia.desktopclient.model.configuration.IntegrationMode.GDT;

import de.fenbetia.desktopclient.configuration.ClientConfigurationSelectors;
import de.fenbetia.desktopclient.configuration.InstallationConfigurationSelectors;
import de.fenbetia.desktopclient.core.device.effect.read.recording.DeviceReadRecordingSuccessAction;
import de.fenbetia.desktopclient.core.integration.Integration;
import de.fenbetia.desktopclient.core.integration.Integration.STAGE;
import de.fenbetia.desktopclient.core.integration.IntegrationPollScheduler;
import de.fenbetia.desktopclient.core.integration.effect.export.IntegrationExportPreparedAction;
import de.fenbetia.desktopclient.core.integration.effect.export.IntegrationManualExportConfirmationRequiredAction;
import de.fenbetia.desktopclient.core.integration.effect.export.IntegrationManualExportRequestedAction;
import de.fenbetia.desktopclient.core.integration.effect.export.IntegrationPerformManualExportAction;
import de.fenbetia.desktopclient.core.integration.effect.export.ManualExportGate;
import de.fenbetia.desktopclient.core.integration.gdt.GdtIntegration;
import de.fenbetia.desktopclient.core.integration.gdt.GdtService;
import de.fenbetia.desktopclient.core.integration.gdt.GdtSettings;
import de.fenbetia.desktopclient.job.JobSelectors;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.effect.recover.JobRecordingRecoveredAction;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.models.EntityAwareAction;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Effects for GDT file export.
 */
@Component
public class GdtExportEffects extends EffectCreator {

  private static final Logger LOGGER_GDT_EXPORT_EFFECTS =
      LoggerFactory.getLogger(GdtExportEffects.class);

  /**
   * Stages from which a file export may be attempted.
   */
  private static final Set<Integration.STAGE> ALLOWED_PERFORM_EXPORT_STAGES =
      EnumSet.of(Integration.STAGE.EXPORT_QUEUED, Integration.STAGE.READY_TO_EXPORT);

  /**
   * Used both to look for a pending sequential export file and to write the export file itself.
   */
  private final GdtService gdtService;

  /**
   * Jobs whose export runs, from the perform action until its success or failure action has been
   * reduced; see claimExport.
   */
  private final Set<String> exportsInFlight = ConcurrentHashMap.newKeySet();

  public GdtExportEffects(Store store, GdtService gdtService) {
    super(store);
    this.gdtService = gdtService;
  }

  /**
   * Every effect below pairs its action with the newest store values through withLatestFrom. An
   * action that arrives before those selectors have emitted once is dropped, not buffered.
   */
  @PostConstruct
  @Override
  public void setup() {
    // Reading or recovering a recording for a GDT job that is already FINISHED completes the
    // workflow again without writing any file.
    createEffect(
        "Complete GDT-Workflow when GDT STAGE is FINISHED and measurement was read from device.",
        () -> {
          var jobState$ = store.select(JobSelectors.selectState);
          return Observable.merge(
                  actions$.ofType(DeviceReadRecordingSuccessAction.class),
                  actions$.ofType(JobRecordingRecoveredAction.class))
              .withLatestFrom(jobState$, Pair::of)
              .filter(a -> {
                // The job must exist in the job state; if it is missing, orElseThrow raises
                // NoSuchElementException inside the filter and this chain errors.
                Job job =
                    a.getRight().find(a.getLeft().getEntity()).orElseThrow();
                return job.isOnIntegration(GDT)
                       && Integration.stageOf(job.getIntegration()) == STAGE.FINISHED;
              }).map(action -> {
                // The completion action carries the stored job rather than the action's entity, so
                // it reflects the current state.
                Job fromState =
                    action.getRight().find(action.getLeft().getEntity()).orElseThrow();
                return new GdtWorkflowCompletedAction(
                    fromState).followingOn(
                    action.getLeft());
              });
        });

    // ask before a manual GDT export discards a pending export file
    createEffect(
        "Ask before a manual GDT export discards a pending export file.",
        () -> {
          // ManualExportGate.admits decides from the action, config and job state whether this
          // request belongs to the GDT integration at all.
          var config$ = store.select(ClientConfigurationSelectors.selectConfig);
          var jobState$ = store.select(JobSelectors.selectState);
          return actions$.ofType(IntegrationManualExportRequestedAction.class)
              .withLatestFrom(config$, jobState$, Triple::of)
              .filter(data -> ManualExportGate.admits(data, GDT))
              .map(ManualExportGate::admitted)
              .map(admitted -> {
                Job job = admitted.job();
                // For example, if the service reports a pending file name, the user is asked
                // before it is discarded; on an empty Optional the export proceeds directly.
                Optional<String> pendingFile =
                    gdtService.findPendingSequentialExport(
                        admitted.config());
                // The type witness lifts both branches to EntityAwareAction<Job>, so orElseGet can
                // return the other action class.
                return pendingFile
                    .<EntityAwareAction<Job>>map(
                        fileName -> new IntegrationManualExportConfirmationRequiredAction(job,
                            fileName))
                    .orElseGet(() -> new IntegrationPerformManualExportAction(job))
                    .followingOn(admitted.action());
              });
        });

    // export gdt file when button was triggert in ui.
    createEffect(
        "Export GDT file when button was triggert in UI.",
        () -> {
          // The gate is applied again to the state current when this perform action arrives,
          // because it may come later than the original request.
          var config$ = store.select(ClientConfigurationSelectors.selectConfig);
          var jobState$ = store.select(JobSelectors.selectState);
          // The true flag marks the export as manual; the next effect copies it into the perform
          // action via isManual.
          return actions$
              .ofType(IntegrationPerformManualExportAction.class)
              .withLatestFrom(config$, jobState$, Triple::of)
              .filter(data -> ManualExportGate.admits(data, GDT))
              .map(ManualExportGate::admitted)
              .doOnNext(admitted -> LOGGER_GDT_EXPORT_EFFECTS.info(
                  "Manual GDT export requested for job {} (stage={}, gdtStage={})",
                  admitted.job().getId(),
                  admitted.job().getStage(),
                  admitted.job().getIntegration().getStage()))
              .map(admitted ->
                  new IntegrationExportPreparedAction(admitted.job(), true).followingOn(
                      admitted.action()));
        });

    // trigger gdt file export
    createEffect(
        "Trigger GDT file export after export prepared.",
        () -> {
          // The filter checks GDT on the action's own entity, but the perform action is built from
          // the job found in state, so the stage check downstream sees the latest stage.
          var jobState$ = store.select(JobSelectors.selectState);
          return actions$.ofType(IntegrationExportPreparedAction.class)
              .withLatestFrom(jobState$, Pair::of)
              .filter(data -> data.getLeft().getEntity().isOnIntegration(GDT))
              .map(data -> {
                JobState jobState = data.getRight();
                IntegrationExportPreparedAction action = data.getLeft();
                // A job missing from state throws here and errors this chain, as in the completion
                // effect.
                Job job = jobState.find(action.getEntity()).orElseThrow();
                return new GdtPerformFileExportAction(job, action.isManual()).followingOn(
                    action);
              });
        });

    // Every request is logged before filtering; only GDT jobs in EXPORT_QUEUED or READY_TO_EXPORT
    // reach the service, and any other stage is dropped without a failure action.
    createEffect(
        "Perform GDT file export.",
        () -> {
          var config$ = store.select(ClientConfigurationSelectors.selectConfig);
          var installationId$ =
              store.select(InstallationConfigurationSelectors.selectInstallationId);
          return actions$.ofType(GdtPerformFileExportAction.class)
              .withLatestFrom(config$, installationId$, Triple::of)
              .doOnNext(a -> {
                Job job = a.getLeft().getEntity();
                // Log where the job came from and which GDT stage it has reached.
                LOGGER_GDT_EXPORT_EFFECTS.debug(
                    "GDT file export requested for job {} (gdtStage={}, jobSource={})",
                    job.getId(),
                    Integration.stageOf(job.getIntegration()),
                    job.getJobSource());
              })
              .filter(a -> a.getLeft().getEntity().isOnIntegration(GDT)
                           && claimExport(a.getLeft().getEntity()))
              .flatMap(
                  action -> {
                    Job job = action.getLeft().getEntity();
                    ClientConfiguration clientConfiguration = action.getMiddle();
                    String installationId = action.getRight();

                    // On success, two actions are emitted in this order: success, then workflow
                    // completed. Both carry the job returned by the service, not the input job.
                    try {
                      var exportedJob = gdtService.exportGdtFile(job, clientConfiguration,
                          installationId, action.getLeft().isManual());

                      // The explicit Action type lets the two different action classes share one
                      // array.
                      return Observable.<Action>fromArray(
                          new GdtPerformFileExportSuccessAction(exportedJob).followingOn(
                              action.getLeft()),
                          new GdtWorkflowCompletedAction(
                              exportedJob).followingOn(
                              action.getLeft()));
                    } catch (Exception e) {
                      String message = "GDT export failed for job %s (stage=%s)".formatted(job.getId(),
                          Integration.stageOf(job.getIntegration()));

                      LOGGER_GDT_EXPORT_EFFECTS.warn(message, e);

                      // Queue the job again after a failed export; a job that is already
                      // queued keeps its stage.
                      if (Integration.stageOf(job.getIntegration())
                          != STAGE.EXPORT_QUEUED) {
                        // The copy gets GDT stage EXPORT_QUEUED, so later polls pick it up again.
                        // For example, a READY_TO_EXPORT job that fails is emitted as
                        // EXPORT_QUEUED; an EXPORT_QUEUED job skips this branch.
                        Job queuedJob = job.with(j -> j.integration(
                            GdtIntegration.updated(job.getIntegration(),
                                g -> g.stage(STAGE.EXPORT_QUEUED))));
                        return Observable.just(
                            new GdtPerformFileExportFailureAction(queuedJob).followingOn(
                                action.getLeft()));
                      }
                    }

                    // Reached only after a failed export of a job that was already EXPORT_QUEUED,
                    // so the failure carries it unchanged.
                    return Observable.just(
                        new GdtPerformFileExportFailureAction(job).followingOn(
                            action.getLeft()));
                  });
        });

    createEffect(
        "Release the GDT export marker after the export succeeded or failed.",
        () -> Observable.merge(
                actions$.ofType(GdtPerformFileExportSuccessAction.class),
                actions$.ofType(GdtPerformFileExportFailureAction.class))
            .doOnNext(action -> exportsInFlight.remove(action.getEntity().getId()))
            .flatMap(action -> Observable.<Action>empty()));

    // poll jobList for waiting jobs
    createEffect(
        "Poll jobList and select oldest waiting GDT job to export.",
        () -> {
          // Each poll exports at most one job; the rest wait for later ticks.
          var installationId$ =
              store.select(InstallationConfigurationSelectors.selectInstallationId);
          var clientConfig$ = store.select(ClientConfigurationSelectors.selectConfig);
          var jobState$ = store.select(JobSelectors.selectState);
          return actions$.ofType(GdtPollJobListAction.class)
              .withLatestFrom(installationId$, clientConfig$, jobState$,
                  PollJobListData::new)
              .flatMap(data -> {
                LOGGER_GDT_EXPORT_EFFECTS.debug("Polling jobList for queued GDT jobs.");
                String installationId = data.installationId();
                // Both the selected installation id and the one stored in the client configuration
                // are handed to the lookup alongside the two exportable stages.
                String legacyInstallationId = data.clientConfig().getInstallationId();

                List<Job> toExport =
                    data.jobState().findGdtJobsForExport(
                        installationId,
                        legacyInstallationId,
                        STAGE.EXPORT_QUEUED,
                        STAGE.READY_TO_EXPORT
                    );

                // With nothing queued, the poll emits no action at all.
                if (toExport.isEmpty()) {
                  LOGGER_GDT_EXPORT_EFFECTS.debug(
                      "No queued GDT jobs for installation-id {}.", installationId);

                  return Observable.empty();
                }

                // This sorts the returned list in place by stage-change time, ascending, so the
                // list must be mutable. A null timestamp would throw NullPointerException in the
                // natural-order compare. For example, jobs changed at t=5 and t=2 give t=2 first.
                toExport.sort(
                    Comparator.comparing(Job::getJobStageChangedAt));

                // The poll skips the prepared step and goes straight to perform; that step still
                // enforces the GDT and stage filter.
                return Observable.just(
                    new GdtPerformFileExportAction(toExport.get(0))
                        .followingOn(data.action()));
              });
        });

    // Ticks come only while the configuration has GDT active, with timing derived from the GDT
    // settings; each tick becomes one poll action.
    createEffect(
        "Init scheduler to poll jobList for queued GDT jobs to export (startup / settings changed).",
        () -> IntegrationPollScheduler.ticks(actions$, c -> c.isIntegrationActive(GDT),
                GdtExportEffects::pollTiming)
            .map(GdtPollJobListAction::new));
  }

  /**
   * Marks the job's export as running if none runs and the stored job is in an allowed stage. A
   * request queued behind a running or finished export of the same job (a state change and a poll
   * tick at once) is dropped, so no second file is written. The mark comes first: once a finished
   * export released it, the stored stage already shows the outcome.
   */
  private boolean claimExport(Job job) {
    if (!exportsInFlight.add(job.getId())) {
      return false;
    }
    Job stored = store.getValue(JobState.class).find(job).orElse(job);
    if (ALLOWED_PERFORM_EXPORT_STAGES.contains(Integration.stageOf(stored.getIntegration()))) {
      return true;
    }
    exportsInFlight.remove(job.getId());
    return false;
  }

  /// Maps the GDT client settings onto the integration-neutral export polling timing.
  private static IntegrationPollScheduler.PollTiming pollTiming(
      ClientConfiguration configuration) {
    // The three settings are passed positionally, so their order must match PollTiming's
    // constructor: the poll-export comparison signature, then initial delay, then interval.
    GdtSettings gdtSettings = configuration.getGdtSettings();

    return new IntegrationPollScheduler.PollTiming(
        gdtSettings.comparisonSignaturePollExport(),
        gdtSettings.getPollJobListForExportInitialDelay(),
        gdtSettings.getPollJobListForExportInterval());
  }
}
