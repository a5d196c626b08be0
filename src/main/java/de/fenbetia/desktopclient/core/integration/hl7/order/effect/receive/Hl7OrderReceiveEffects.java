/*
 * Connects the HL7 inbound transport to the store. setup registers an effect that initialises the
 * transport service once a client configuration and the DepositBox ready action have both been
 * seen; it passes this object as the message handler and onTransportFailure as the failure
 * callback. The transport then calls handle for each message. handle runs a fixed chain of guards,
 * assembles and upserts a job, and dispatches actions directly on the store before returning an
 * outcome. Rejections dispatch Hl7OrderRejectedAction, while configuration gaps and storage
 * failures return an error outcome without dispatching anything.
 */
package de.fenbetia.desktopclient.core.integration.hl7.order.effect.receive;

import de.fenbetia.depositbox.DirtyWriteException;
import de.fenbetia.desktopclient.configuration.ClientConfigurationState;
import de.fenbetia.desktopclient.configuration.InstallationConfigurationState;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationApplied;
import de.fenbetia.desktopclient.core.integration.Integration;
import de.fenbetia.desktopclient.core.integration.IntegrationSchedulerKey;
import de.fenbetia.desktopclient.core.integration.hl7.Hl7Integration;
import de.fenbetia.desktopclient.core.integration.hl7.order.Hl7JobAssembler;
import de.fenbetia.desktopclient.core.integration.hl7.order.Hl7Order;
import de.fenbetia.desktopclient.core.integration.hl7.order.Hl7OrderReader;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7ExportMessageType;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Settings;
import de.fenbetia.desktopclient.core.integration.hl7.transport.Hl7TransportService;
import de.fenbetia.desktopclient.core.integration.hl7.transport.InboundMessage;
import de.fenbetia.desktopclient.core.integration.hl7.transport.InboundMessageHandler;
import de.fenbetia.desktopclient.core.integration.hl7.transport.InboundOutcome;
import de.fenbetia.desktopclient.core.integration.hl7.transport.TransportFailure;
import de.fenbetia.desktopclient.core.notification.Notification;
import de.fenbetia.desktopclient.core.notification.NotificationSeverity;
import de.fenbetia.desktopclient.core.notification.actions.NotificationDialogAction;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.job.actions.JobCreateSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobDepositBoxInitializeSuccessAction;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobType;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inbound HL7 orders.
 *
 * <p>The HL7 inbound transport is (re)configured whenever the client
 * configuration is applied and the DepositBox is ready. Messages received by
 * the transport are handed to {@link #handle}, which reads and validates them
 * and turns accepted orders into jobs; the outcome is returned to the
 * transport right away, and the results are dispatched as actions.</p>
 */
@Component
public class Hl7OrderReceiveEffects extends EffectCreator implements InboundMessageHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(Hl7OrderReceiveEffects.class);

    /**
     * Name under which setup registers its effect; package-private, so it is visible to the whole
     * package.
     */
    static final String INIT_EFFECT_NAME = "Initialize/update HL7 service when ClientConfiguration was applied (startup / settings changed) and DepositBox is ready";

    /** Order control (ORC-1) for placing a new order. */
    private static final String ORDER_CONTROL_NEW = "NW";

    /**
     * Transport service that the setup effect initialises and that calls back into handle and
     * onTransportFailure.
     */
    private final Hl7TransportService flowHl7Service;
    private final Hl7OrderReader hl7OrderReader;
    private final JobRepository jobRepository;
    /**
     * Builds the Job from a validated order; handle then persists that job through jobRepository.
     */
    private final Hl7JobAssembler hl7JobAssembler;

    public Hl7OrderReceiveEffects(final Store store,
                                  final Hl7TransportService flowHl7Service,
                                  final Hl7OrderReader hl7OrderReader,
                                  final JobRepository jobRepository,
                                  final Hl7JobAssembler hl7JobAssembler) {
        super(store);
        this.flowHl7Service = flowHl7Service;
        this.hl7OrderReader = hl7OrderReader;
        this.jobRepository = jobRepository;
        this.hl7JobAssembler = hl7JobAssembler;
    }

    /**
     * Runs once after construction; the effect it registers stays subscribed and may reinitialise
     * the transport many times.
     */
    @PostConstruct
    @Override
    public void setup() {
        createEffect(INIT_EFFECT_NAME, () -> {
            // Configuration actions without an entity are dropped, so the getEntity calls later in
            // the chain never see null.
            final Observable<ClientConfigurationApplied> config$ = actions$
                    .ofType(ClientConfigurationApplied.class)
                    .filter(action -> Objects.nonNull(action.getEntity()));
            // combineLatest emits nothing until both streams have emitted once, then re-emits on
            // every new value of either. The distinctUntilChanged key, built from the
            // configuration and the import comparison signature of its HL7 settings, suppresses
            // re-emissions with an unchanged key, such as a second DepositBox ready action under
            // the same configuration.
            final Observable<JobDepositBoxInitializeSuccessAction> depositBox$ = actions$.ofType(JobDepositBoxInitializeSuccessAction.class);

            // Wait for both the configuration and the DepositBox before configuring the transport
            return Observable.combineLatest(config$, depositBox$, Pair::of)
                    .distinctUntilChanged(pair -> IntegrationSchedulerKey.of(pair.getLeft().getEntity(),
                            pair.getLeft().getEntity().getHl7Settings().comparisonSignatureImport()))
                    .flatMap(pair -> {
                        final ClientConfigurationApplied action = pair.getLeft();
                        final Hl7Settings settings = action.getEntity().getHl7Settings();
                        // The activity flag goes to the transport service together with the
                        // settings, so the service is initialised whether or not HL7 mode is
                        // active.
                        final boolean hl7Active = action.getEntity().isIntegrationActive(IntegrationMode.HL7);
                        try {
                            // Passing this object as the InboundMessageHandler routes every
                            // received message to handle; transport failures go to
                            // onTransportFailure.
                            flowHl7Service.initServiceWithSettings(hl7Active, settings, this, this::onTransportFailure);
                            LOGGER.info("HL7 inbound transport init complete.");
                            return Observable.just(
                                    new Hl7InboundTransportConfiguredAction(settings).followingOn(action));
                        } catch (final Exception e) {
                            LOGGER.error(e.getMessage(), e);
                            final Notification notification = Notification.builder()
                                    .title(I18n.$("HL7"))
                                    .message(I18n.$("Error while starting the HL7 inbound transport. Please check configuration."))
                                    .severity(NotificationSeverity.ERROR)
                                    .build();
                            return Observable.just(
                                    new NotificationDialogAction(notification).followingOn(action));
                        }
                    });
        });
    }

    /**
     * Reads, validates and stores the received HL7 message.
     *
     * <p>Rejected messages are dispatched as {@link Hl7OrderRejectedAction};
     * an accepted order is persisted as a job and dispatched as
     * {@link Hl7OrderReceivedAction} followed by {@link JobCreateSuccessAction}.</p>
     */
    @Override
    public InboundOutcome handle(final InboundMessage message) {
        // Settings are read from the store on every message rather than taken from the last
        // initialisation, so the guards always use the currently applied configuration.
        final Hl7Settings settings = store.getValue(ClientConfigurationState.class).getConfig().getHl7Settings();
        if (settings == null) {
            LOGGER.error("HL7 message from {} arrived before the HL7 service was configured.", message.source());
            // An error outcome, unlike a rejection, dispatches no Hl7OrderRejectedAction; the same
            // holds for the missing installation ID and the failed upsert further down.
            return InboundOutcome.error("HL7 service not yet configured");
        }

        // --- reading (on the same thread) ---
        final Hl7Order order;
        // Any exception from the reader, not only a parse error, rejects the message. The guards
        // below run in a fixed order, and the first one that fails decides the reported detail.
        try {
            order = hl7OrderReader.read(message.raw());
        } catch (final Exception e) {
            final String detail = "Could not parse HL7 message: " + e.getMessage();
            LOGGER.error("{} (source: {})", detail, message.source(), e);
            store.dispatch(new Hl7OrderRejectedAction(message.source(), detail));
            return InboundOutcome.rejected(detail);
        }

        // --- guarding: accepted message type and supported version ---
        if (!settings.accepts(order.messageType())) {
            final String detail = "HL7 message type '" + order.messageType()
                    + "' is not among the accepted types " + settings.getAcceptedMessageTypes();
            LOGGER.error("{} (source: {})", detail, message.source());
            store.dispatch(new Hl7OrderRejectedAction(message.source(), detail));
            return InboundOutcome.rejected(detail);
        }
        if (!settings.supportsVersion(order.declaredVersion())) {
            final String detail = "HL7 version '" + order.declaredVersion()
                    + "' is not among the supported versions " + Hl7Settings.SUPPORTED_INBOUND_VERSIONS;
            LOGGER.error("{} (source: {})", detail, message.source());
            store.dispatch(new Hl7OrderRejectedAction(message.source(), detail));
            return InboundOutcome.rejected(detail);
        }

        // --- guarding: one order per message ---
        if (order.orderCount() > 1) {
            final String detail = "HL7 message carries " + order.orderCount()
                    + " orders, and FLOW processes one order per message";
            LOGGER.error("{} (source: {})", detail, message.source());
            store.dispatch(new Hl7OrderRejectedAction(message.source(), detail));
            return InboundOutcome.rejected(detail);
        }

        // --- guarding: only placing new orders (ORC-1 "NW") is supported ---
        // Other order controls are rejected explicitly instead of being silently accepted.
        if (!isPlacingOrder(order.orderControl())) {
            final String detail = "HL7 order operation '" + order.orderControl()
                    + "' is not supported -- FLOW places new orders (ORC-1 'NW') only";
            LOGGER.error("{} (source: {})", detail, message.source());
            store.dispatch(new Hl7OrderRejectedAction(message.source(), detail));
            return InboundOutcome.rejected(detail);
        }

        // An order without a placer order number cannot be assigned unambiguously.
        if (order.orderNumber() == null || order.orderNumber().isBlank()) {
            final String detail = "HL7 order is missing its mandatory placer order number (ORC-2/OBR-2)";
            LOGGER.error("{} (source: {})", detail, message.source());
            store.dispatch(new Hl7OrderRejectedAction(message.source(), detail));
            return InboundOutcome.rejected(detail);
        }

        // The resolved type only feeds Hl7OrderReceivedAction; the job itself is built by
        // hl7JobAssembler from the order and the settings.
        final Optional<JobType> jobType = settings.resolveJobType(order.serviceCode(), order.serviceText());
        if (jobType.isEmpty()) {
            final String detail = "No FLOW modality configured for HL7 service code '" + order.serviceCode() + "' / '" + order.serviceText() + "'";
            LOGGER.error("{} (source: {})", detail, message.source());
            store.dispatch(new Hl7OrderRejectedAction(message.source(), detail));
            return InboundOutcome.rejected(detail);
        }

        // The MDM^T02 export requires the case number, so an order without one is rejected here.
        if (settings.getExportMessageType() == Hl7ExportMessageType.MDM_T02
                && (order.caseNumber() == null || order.caseNumber().isBlank())) {
            final String detail = "HL7 order is missing its case number (PV1-19), which MDM^T02 requires as a mandatory segment";
            LOGGER.error("{} (source: {})", detail, message.source());
            store.dispatch(new Hl7OrderRejectedAction(message.source(), detail));
            return InboundOutcome.rejected(detail);
        }

        // --- Assembly (still synchronously, but the guard already decided) ---
        final Hl7Integration hl7Integration = Hl7Integration.builder()
                .stage(Integration.STAGE.FILE_IMPORTED)
                .orderNumber(order.orderNumber())
                .serviceCode(order.serviceCode())
                .serviceText(order.serviceText())
                .caseNumber(order.caseNumber())
                .requestingApplication(order.sendingApplication())
                .requestingFacility(order.sendingFacility())
                .messageVersion(order.declaredVersion())
                .build();

        // The job is assembled for the installation ID from the store state; without it no job can be created.
        final String installationId = store.getValue(InstallationConfigurationState.class).getInstallationId();
        // Checked after all guards, so a message that fails a guard is still reported as rejected
        // while the installation configuration is missing.
        if (installationId == null) {
            LOGGER.error("HL7 message from {} arrived before the installation configuration was loaded.", message.source());
            return InboundOutcome.error("Installation configuration not yet loaded");
        }

        final Job job = hl7JobAssembler.assemble(order, hl7Integration, settings, installationId);
        // upsert can throw DirtyWriteException or IOException. In both cases nothing is
        // dispatched, and the transport receives an error outcome naming the order number.
        try {
            jobRepository.upsert(job);
        } catch (final DirtyWriteException | IOException e) {
            final String detail = "Could not persist the job created from HL7 order " + order.orderNumber();
            LOGGER.error("{} (source: {})", detail, message.source(), e);
            return InboundOutcome.error(detail);
        }
        LOGGER.debug("Job created from HL7 order {}", job.getId());

        // Patient data and scheduled date are taken from the assembled job, not from the order, so
        // the action reflects what was stored.
        final Hl7OrderReceivedAction received = new Hl7OrderReceivedAction(
                hl7Integration, job.getPatientData(), jobType.get(), job.getScheduledFor());
        store.dispatch(received);
        // Dispatched after the received action and chained to it via followingOn; both dispatches
        // happen before the accepted outcome is returned to the transport.
        store.dispatch(new JobCreateSuccessAction(job).followingOn(received));
        return InboundOutcome.accepted();
    }

    /**
     * May an order be placed?
     *
     * <p>An <b>absent or blank</b> order control (ORC-1) is accepted as
     * placing of a new order (NW).</p>
     */
    private static boolean isPlacingOrder(final String orderControl) {
        // The null and blank checks run before trim, so null never reaches trim. Example: " nw "
        // trims to "nw" and matches "NW" ignoring case, so it counts as placing; "CA" does not and
        // gets rejected.
        return orderControl == null || orderControl.isBlank() || ORDER_CONTROL_NEW.equalsIgnoreCase(orderControl.trim());
    }

    /**
     * Failure callback handed to the transport service during setup. It raises an error dialog
     * showing the failure's source and detail, dispatched without followingOn since no triggering
     * action is available here.
     */
    private void onTransportFailure(final TransportFailure failure) {
        final Notification notification = Notification.builder()
                .title(I18n.$("HL7"))
                .message(I18n.$("HL7 message from {0} was not accepted: {1}", failure.source(), failure.detail()))
                .severity(NotificationSeverity.ERROR).build();
        store.dispatch(new NotificationDialogAction(notification));
    }
}
