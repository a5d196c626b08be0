/*
 * Exports HL7 result messages as a chain of reactive effects on the store's action stream. A
 * periodic poll tick, or a manual export request from the UI, leads to an Hl7PerformExportAction
 * for one job. That effect assembles and writes the ER7 message, sends it through an outbound
 * transport, and emits a success or failure action that carries the updated job. All the effects
 * share exportsInFlight. A job id is added to it when an export starts and removed on success, on
 * failure, or when the job is found not exportable. Both trigger paths skip a job that is still
 * marked. A success whose job is FINISHED in the latest job list also yields a workflow-completed
 * action.
 */
package de.fenbetia.desktopclient.core.integration.hl7.report.effect.export;

import ca.uhn.hl7v2.HL7Exception;

import de.fenbetia.desktopclient.configuration.ClientConfigurationSelectors;
import de.fenbetia.desktopclient.configuration.InstallationConfigurationSelectors;
import de.fenbetia.desktopclient.core.integration.Integration;
import de.fenbetia.desktopclient.core.integration.IntegrationPollScheduler;
import de.fenbetia.desktopclient.core.integration.effect.export.IntegrationExportPreparedAction;
import de.fenbetia.desktopclient.core.integration.effect.export.IntegrationManualExportRequestedAction;
import de.fenbetia.desktopclient.core.integration.effect.export.IntegrationPerformManualExportAction;
import de.fenbetia.desktopclient.core.integration.effect.export.ManualExportGate;
import de.fenbetia.desktopclient.core.integration.hl7.Hl7Integration;
import de.fenbetia.desktopclient.core.integration.hl7.report.Hl7ExportSettings;
import de.fenbetia.desktopclient.core.integration.hl7.report.Hl7Report;
import de.fenbetia.desktopclient.core.integration.hl7.report.Hl7ReportAssembler;
import de.fenbetia.desktopclient.core.integration.hl7.report.Hl7ReportWriter;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Settings;
import de.fenbetia.desktopclient.core.integration.hl7.transport.Hl7TransportFactory;
import de.fenbetia.desktopclient.core.integration.hl7.transport.OutboundOutcome;
import de.fenbetia.desktopclient.core.integration.hl7.transport.OutboundTransport;
import de.fenbetia.desktopclient.job.JobSelectors;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the HL7 result message for HL7 jobs ready to export and marks their integration finished.
 * A job reaching EXPORT_QUEUED or READY_TO_EXPORT (via polling or a manual re-export) is turned
 * into an HL7 message and delivered through the outbound transport.
 * A failing export returns the job to EXPORT_QUEUED so the next poll retries it. After a
 * successful export the HL7 workflow is considered complete.
 */
@Component
public class Hl7ExportEffects extends EffectCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(Hl7ExportEffects.class);

    /**
     * isExportable lets a job through only if its HL7 stage is in this set. The poll query asks
     * for the same two stages, so the two checks agree.
     */
    private static final Set<Integration.STAGE> ALLOWED_PERFORM_EXPORT_STAGES =
            EnumSet.of(Integration.STAGE.EXPORT_QUEUED, Integration.STAGE.READY_TO_EXPORT);

    /**
     * Process-local markers of the jobs that currently have an export in flight, so that no
     * second concurrent export is started for the same job. Checked at the trigger points,
     * released after the export succeeded or failed.
     */
    private final Set<String> exportsInFlight = ConcurrentHashMap.newKeySet();

    /**
     * These collaborators are used only by export. The assembler builds the report from the job,
     * the writer renders it as an ER7 string, and the factory opens a new outbound transport for
     * each send.
     */
    private final Hl7ReportAssembler hl7ReportAssembler;
    private final Hl7ReportWriter hl7ReportWriter;
    private final Hl7TransportFactory hl7TransportFactory;

    /**
     * The generated DI builder calls this with the store and the three collaborators, then
     * registers setup as a post-construct step, so the effects are created only after these fields
     * are set.
     */
    public Hl7ExportEffects(
            Store store,
            Hl7ReportAssembler hl7ReportAssembler,
            Hl7ReportWriter hl7ReportWriter,
            Hl7TransportFactory hl7TransportFactory
    ) {
        super(store);
        this.hl7ReportAssembler = hl7ReportAssembler;
        this.hl7ReportWriter = hl7ReportWriter;
        this.hl7TransportFactory = hl7TransportFactory;
    }

    /**
     * Registers every effect of the export chain. The effects are linked only by the action types
     * they emit and consume, not by the order in which they are registered here.
     */
    @Override
    @PostConstruct
    public void setup() {
        // Schedule for polling the job list.
        // While the HL7 integration is active this yields a periodic tick to poll the job list
        // for HL7 jobs which must be exported.
        createEffect("Init scheduler to poll jobList for queued HL7 jobs to export while HL7 is active.",
                () -> IntegrationPollScheduler.ticks(
                        actions$,
                        c -> c.isIntegrationActive(IntegrationMode.HL7),
                        Hl7ExportEffects::pollTiming
                ).map(Hl7PollJobListAction::new));

        // Select one (!) job from the jobList to export.
        createEffect("Poll jobList and select oldest waiting HL7 job to export.",
                () -> {
                    // All three selections are sampled with withLatestFrom, so a poll tick is
                    // dropped until each of them has emitted at least once.
                    Observable<String> installationId$ = store.select(
                            InstallationConfigurationSelectors.selectInstallationId
                    );
                    Observable<ClientConfiguration> clientConfig$ = store.select(
                            ClientConfigurationSelectors.selectConfig
                    );
                    Observable<JobState> jobState$ = store.select(
                            JobSelectors.selectState
                    );
                    return actions$.ofType(Hl7PollJobListAction.class)
                            .withLatestFrom(installationId$, clientConfig$, jobState$, Hl7PollData::new)
                            .flatMap(data -> {
                                LOGGER.debug("Polling jobList for queued HL7 jobs.");
                                String installationId = data.installationId();
                                String legacyInstallationId = data.clientConfig().getInstallationId();
                                // The returned list is changed in place below by removeIf and
                                // sort, so findHl7JobsForExport must return a modifiable list.
                                // Both the selected installation id and the one held in the client
                                // configuration go into the query.
                                List<Job> toExport = data.jobState().findHl7JobsForExport(installationId, legacyInstallationId, Integration.STAGE.EXPORT_QUEUED, Integration.STAGE.READY_TO_EXPORT);
                                // Drop everything with an export still in flight, so a tick
                                // arriving before that export finished (see exportsInFlight) does not
                                // start a second concurrent export for that job.
                                toExport.removeIf(job -> exportsInFlight.contains(job.getId()));
                                // When every candidate is already in flight, or none exists, the
                                // tick produces no action at all.
                                if (toExport.isEmpty()) {
                                    LOGGER.debug("No queued HL7 jobs for installation-id {}.", installationId);
                                    return Observable.empty();
                                }
                                // Export the job whose stage changed longest ago first.
                                toExport.sort(Comparator.comparing(Job::getJobStageChangedAt));
                                // Only one job is exported per tick and the rest wait for later
                                // ticks. For example, stage-changed times t=5 and t=2 sort to
                                // [t=2, t=5], so the t=2 job is taken first.
                                Job job = toExport.get(0);
                                // The marker is set before the perform action is emitted, so a
                                // tick arriving during the export already skips this job. The
                                // success effect, the failure effect, or the perform effect's
                                // not-exportable branch removes it again.
                                if (!exportsInFlight.add(job.getId())) {
                                    return Observable.empty();
                                }
                                return Observable.just(
                                        new Hl7PerformExportAction(job).followingOn(data.action())
                                );
                            });
                });

        // For HL7 there is nothing to discard, so an admitted manual export request is passed
        // on directly to perform the manual export.
        createEffect("Answer the manual export question for an HL7 job: nothing to discard, export it.",
                () -> {
                    Observable<ClientConfiguration> config$ = store.select(
                            ClientConfigurationSelectors.selectConfig
                    );
                    Observable<JobState> jobState$ = store.select(
                            JobSelectors.selectState
                    );
                    // ManualExportGate decides on the triple of request action, configuration and
                    // job state. A request it rejects produces nothing, and an admitted one
                    // becomes a perform-manual-export action chained to the request.
                    return actions$.ofType(IntegrationManualExportRequestedAction.class)
                            .withLatestFrom(config$, jobState$, Triple::of)
                            .filter(data -> ManualExportGate.admits(data, IntegrationMode.HL7))
                            .map(ManualExportGate::admitted)
                            .map(admitted -> new IntegrationPerformManualExportAction(admitted.job())
                                    .followingOn(admitted.action()));
                });

        // Listen for manual HL7 exports triggered through the export buttons in the gui
        // and mark the job as export prepared.
        createEffect("Prepare the HL7 re-export when the export button was triggered in UI.",
                () -> {
                    Observable<ClientConfiguration> config$ = store.select(
                            ClientConfigurationSelectors.selectConfig
                    );
                    Observable<JobState> jobState$ = store.select(
                            JobSelectors.selectState
                    );
                    // This effect only reads exportsInFlight and does not set it. The marker is
                    // added later by the export-prepared effect, which still drops the job if a
                    // poll marked it in between.
                    return actions$.ofType(IntegrationPerformManualExportAction.class)
                            .withLatestFrom(config$, jobState$, Triple::of)
                            .filter(data -> ManualExportGate.admits(data, IntegrationMode.HL7))
                            .map(ManualExportGate::admitted)
                            .doOnNext(admitted -> {
                                Job job = admitted.job();
                                LOGGER.info(
                                        "Manual HL7 export requested for job {} (stage={}, hl7Stage={})",
                                        job.getId(),
                                        job.getStage(),
                                        job.getIntegration().getStage()
                                );
                            })
                            // Same in-flight guard as the poll effect: while an export for this
                            // job is still in flight, the button request is dropped instead of
                            // triggering a second concurrent result message for the job.
                            .filter(admitted -> !exportsInFlight.contains(admitted.job().getId()))
                            .map(admitted -> new IntegrationExportPreparedAction(admitted.job(), true)
                                    .followingOn(admitted.action()));
                });

        // React on jobs which have been set to 'export prepared' to export them.
        createEffect("Trigger HL7 export after export prepared.",
                () -> {
                    Observable<JobState> jobState$ = store.select(
                            JobSelectors.selectState
                    );
                    // The HL7 filter looks at the job carried by the action, but the export below
                    // uses the job as it is found in the latest job state.
                    return actions$.ofType(IntegrationExportPreparedAction.class)
                            .withLatestFrom(jobState$, Pair::of)
                            .filter(data -> data.getLeft().getEntity().isOnIntegration(IntegrationMode.HL7))
                            .flatMap(data -> {
                                IntegrationExportPreparedAction action = data.getLeft();
                                JobState jobState = data.getRight();
                                // orElseThrow throws if the job is no longer present in the
                                // sampled job state.
                                Job job = jobState.find(action.getEntity()).orElseThrow();
                                // A poll tick may already have started an export for the same
                                // job (see exportsInFlight). A second concurrent export for one
                                // job is never useful: the trigger is dropped here and the
                                // running export delivers the result.
                                if (!exportsInFlight.add(job.getId())) {
                                    LOGGER.debug(
                                            "Manual HL7 re-export for job {} ignored: a result message is already being sent for it.",
                                            job.getId()
                                    );
                                    return Observable.empty();
                                }

                                // Set.add on the concurrent set returns false when the id is
                                // already present, so the check and the marking above happen in
                                // one atomic step. A poll cannot slip in between them.
                                return Observable.just(
                                        new Hl7PerformExportAction(job).followingOn(action)
                                );
                            });
                });

        // Perform the export of an exportable HL7 job.
        // It builds the result message from the job and delivers it. A clean run yields a
        // Success action, a failing export yields a Failure action and the job returns to
        // EXPORT_QUEUED so the next poll retries.
        createEffect("Perform HL7 export.",
                () -> {
                    Observable<ClientConfiguration> config$ = store.select(
                            ClientConfigurationSelectors.selectConfig
                    );
                    // The latest client configuration supplies the HL7 settings for this one
                    // export. The job comes from the action itself, with no fresh job-state
                    // lookup.
                    return actions$.ofType(Hl7PerformExportAction.class)
                            .withLatestFrom(config$, Pair::of)
                            .doOnNext(data -> {
                                Job job = data.getLeft().getEntity();
                                LOGGER.debug(
                                        "HL7 export requested for job {} (hl7Stage={}, jobSource={})",
                                        job.getId(),
                                        Integration.stageOf(job.getIntegration()),
                                        job.getJobSource()
                                );
                            })
                            .flatMap(data -> {
                                Hl7PerformExportAction action = data.getLeft();
                                Job job = action.getEntity();
                                // A job without an HL7 integration, or whose stage is no longer
                                // EXPORT_QUEUED or READY_TO_EXPORT, is dropped. Its marker has to
                                // be released here, because no success or failure action will
                                // follow to release it.
                                if (!isExportable(job)) {
                                    exportsInFlight.remove(job.getId());
                                    return Observable.empty();
                                }
                                Hl7Settings settings = data.getRight().getHl7Settings();
                                // export runs synchronously inside flatMap, so this emission waits
                                // for the transport's send to finish.
                                try {
                                    // exportedJob is the input job with its HL7 stage set to
                                    // FINISHED, and the success action carries it on.
                                    Job exportedJob = export(job, settings);
                                    return Observable.just(
                                            new Hl7PerformExportSuccessAction(exportedJob).followingOn(action)
                                    );
                                } catch (Exception e) {
                                    // Every exception is caught here, including an HL7Exception
                                    // from writing the message. An exception escaping flatMap
                                    // would terminate this effect's stream, and the failure effect
                                    // could then not release the marker.
                                    LOGGER.warn(
                                            "HL7 export failed for job {} (stage={})",
                                            job.getId(),
                                            Integration.stageOf(job.getIntegration()),
                                            e
                                    );
                                    // Back to the queue so the next poll retries the delivery.
                                    return Observable.just(
                                            new Hl7PerformExportFailureAction(queued(job)).followingOn(action)
                                    );
                                }
                            });
                });

        // Release the in-flight marker once the result message was sent.
        createEffect("Release the HL7 export marker after the result message was sent",
                () -> actions$.ofType(Hl7PerformExportSuccessAction.class)
                        .doOnNext(action -> exportsInFlight.remove(action.getEntity().getId()))
                        .flatMap(action -> Observable.empty())
        );

        // Closes the HL7 workflow after a successful result-message send, once the job's
        // integration stage in the job list is FINISHED.
        createEffect("Complete HL7 workflow once the result message has been sent.",
                () -> {
                    Observable<JobState> jobState$ = store.select(
                            JobSelectors.selectState
                    );
                    // This runs for the same success action as the marker-release effect. A
                    // completion action is emitted only if the job, looked up in the latest job
                    // state, already has integration stage FINISHED there; otherwise nothing is
                    // emitted.
                    return actions$.ofType(Hl7PerformExportSuccessAction.class)
                            .withLatestFrom(jobState$, Pair::of)
                            .filter(data -> data.getRight()
                                    .find(data.getLeft().getEntity())
                                    .filter(job -> Integration.stageOf(job.getIntegration()) == Integration.STAGE.FINISHED)
                                    .isPresent())
                            .map(data -> {
                                Hl7PerformExportSuccessAction action = data.getLeft();
                                // The job is looked up again so the completion action carries the
                                // job as stored in the job state. The filter above guarantees it
                                // is present, so orElseThrow cannot fire here.
                                Job job = data.getRight()
                                        .find(action.getEntity())
                                        .orElseThrow();
                                return new Hl7WorkflowCompletedAction(job).followingOn(action);
                            });
                });

        // A failed HL7 export must release the in-flight marker just like a success;
        // otherwise the job would be locked out of every further export trigger.
        createEffect("Release the HL7 export marker after an export failed",
                () -> actions$.ofType(Hl7PerformExportFailureAction.class)
                        .doOnNext(action -> exportsInFlight.remove(action.getEntity().getId()))
                        .flatMap(action -> Observable.empty())
        );
    }

    /**
     * Maps the HL7 settings of the given configuration to the scheduler's timing: comparison
     * signature, initial delay and interval, in that order.
     */
    private static IntegrationPollScheduler.PollTiming pollTiming(ClientConfiguration configuration) {
        Hl7Settings hl7Settings = configuration.getHl7Settings();
        return new IntegrationPollScheduler.PollTiming(
                hl7Settings.comparisonSignaturePollExport(),
                hl7Settings.getPollJobListForExportInitialDelay(),
                hl7Settings.getPollJobListForExportInterval()
        );
    }

    /**
     * Returns false for any non-HL7 integration, including a null one, since instanceof is false
     * for null. The && then skips the stage lookup.
     */
    private static boolean isExportable(Job job) {
        return job.getIntegration() instanceof Hl7Integration &&
                ALLOWED_PERFORM_EXPORT_STAGES.contains(Integration.stageOf(job.getIntegration()));
    }

    /**
     * Builds the HL7 result message from the job, sends it via the outbound transport and marks
     * the integration finished.
     */
    private Job export(Job job, Hl7Settings settings) throws IOException, HL7Exception {
        // The cast holds because the perform effect calls export only after isExportable has
        // confirmed an Hl7Integration.
        Hl7Integration integration = (Hl7Integration) job.getIntegration();
        // The message is addressed to the requesting application and facility recorded on the
        // job's integration, in the message version stored there.
        Hl7ExportSettings exportSettings = Hl7ExportSettings.from(settings)
                .addressedTo(integration.getRequestingApplication(), integration.getRequestingFacility())
                .inVersion(integration.getMessageVersion());
        // Assembling and writing happen before any transport is opened. An HL7Exception or
        // IOException from these steps propagates straight to the caller and never reaches the
        // catch below.
        Hl7Report report = hl7ReportAssembler.assemble(job, integration, settings);
        // The current local time is handed to the writer as the message time.
        String er7 = hl7ReportWriter.write(report, exportSettings, LocalDateTime.now());
        // Tells the catch below whether a failure happened before or after the receiver accepted
        // the message.
        boolean accepted = false;
        // try-with-resources closes the transport after the send. An exception thrown by close
        // also lands in the catch below, but by then accepted is already true.
        try (OutboundTransport transport = hl7TransportFactory.outbound(settings)) {
            OutboundOutcome outcome = transport.send(er7);
            if (!outcome.accepted()) {
                // A message not accepted by the receiver was not delivered: throwing keeps the
                // job in the queue so the next poll retries the delivery.
                throw new IOException(
                        "HL7 receiver did not accept the result message for job " + job.getId()
                                + ": " + outcome.detail());
            }
            // This is set only after an accepting outcome, so any later exception, such as one
            // from close, counts as a delivered message.
            accepted = true;
            LOGGER.info(
                    "HL7 result message for job {} (order {}) delivered: {}",
                    job.getId(),
                    integration.getOrderNumber(),
                    outcome.detail()
            );
        } catch (Exception e) {
            if (!accepted) {
                // Nothing was delivered: the failure is passed on so the job is not marked
                // finished.
                throw asDeliveryFailure(job, e);
            }
            // The receiver accepted the message; a later failure (e.g. while releasing the
            // transport) does not undo the delivery, so the job finishes instead of being retried.
            LOGGER.warn(
                    "Releasing the HL7 transport for job {} failed after the receiver had accepted the message; the export counts as done and is not retried",
                    job.getId(),
                    e
            );
        }
        // Reached only when the receiver accepted the message. Returns the job with its
        // integration stage set to FINISHED, which the completion effect later checks for in the
        // job state.
        return job.with(j -> j.integration(integration.withStage(Integration.STAGE.FINISHED)));
    }

    /**
     * An IOException is returned as it is and anything else is wrapped, so export only ever throws
     * IOException or HL7Exception. For an InterruptedException the thread's interrupt flag is set
     * again before wrapping, because throwing it cleared the flag.
     */
    private static IOException asDeliveryFailure(Job job, Exception e) {
        if (e instanceof IOException ioException) {
            return ioException;
        }
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        return new IOException("HL7 delivery failed for job " + job.getId(), e);
    }

    /**
     * Resets an HL7 job to EXPORT_QUEUED after a failed export so the next poll retries it. Jobs
     * without an HL7 integration or already in EXPORT_QUEUED are returned unchanged.
     */
    private static Job queued(Job job) {
        // Only called from the perform effect's catch, with a job in EXPORT_QUEUED or
        // READY_TO_EXPORT. A READY_TO_EXPORT job comes back set to EXPORT_QUEUED, while an
        // EXPORT_QUEUED job is returned as the same instance.
        if (job.getIntegration() instanceof Hl7Integration integration
                && integration.getStage() != Integration.STAGE.EXPORT_QUEUED) {
            return job.with(j -> j.integration(
                    integration.with(h -> h.stage(Integration.STAGE.EXPORT_QUEUED))
            ));
        }
        return job;
    }

}
