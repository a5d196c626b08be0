/*
 * Runs the GDT file import as reactive side effects on the store. Each applied client
 * configuration (re)initialises GdtService and registers this class as its file handler. For each
 * detected file, handle reads it and dispatches a GdtFileImportAction. The import effect turns
 * that action into a job-creation action, or into an invalid-file action. Once a job from an
 * imported file is reported created, the delete effect persists it with JobRepository and removes
 * the source file, so a file is deleted only after its job was stored.
 */
package de.fenbetia.desktopclient.core.integration.gdt.effect.import_;

import de.fenbetia.depositbox.DirtyWriteException;
import de.fenbetia.desktopclient.configuration.ClientConfigurationSelectors;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationApplied;
import de.fenbetia.desktopclient.core.integration.Integration;
import de.fenbetia.desktopclient.core.integration.IntegrationSchedulerKey;
import de.fenbetia.desktopclient.core.integration.gdt.GdtFileHelper;
import de.fenbetia.desktopclient.core.integration.gdt.GdtImportFile;
import de.fenbetia.desktopclient.core.integration.gdt.GdtIntegration;
import de.fenbetia.desktopclient.core.integration.gdt.GdtService;
import de.fenbetia.desktopclient.core.integration.gdt.GdtSettings;
import de.fenbetia.desktopclient.core.integration.gdt.effect.validate.GdtConfigurationFormValidationAction;
import de.fenbetia.desktopclient.core.notification.Notification;
import de.fenbetia.desktopclient.core.notification.NotificationSeverity;
import de.fenbetia.desktopclient.core.notification.actions.NotificationDialogAction;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.job.actions.JobCreateFromGdtFileAction;
import de.fenbetia.desktopclient.job.actions.JobCreateSuccessAction;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.models.EntityAwareAction;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Import Gdt file
 * Add importHandler to gdt file import detection.
 */
@Component
public class GdtImportEffects extends EffectCreator implements GdtService.GdtImportFileHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(GdtImportEffects.class);

    /**
     * GdtService keeps the watching state; initGdtImportService configures it and passes this
     * instance as the callback that receives detected files.
     */
    private GdtService gdtService;
    private final JobRepository jobRepository;
    /**
     * Checksums of valid import files whose import runs, from detection until the file is deleted,
     * found invalid or its job could not be persisted, so the create and modify events of one file
     * start one import only.
     */
    private final Set<String> importsInFlight = ConcurrentHashMap.newKeySet();
    /**
     * Path at which each in-flight import file was detected, keyed by checksum.
     */
    private final Map<String, Path> importPaths = new ConcurrentHashMap<>();

    public GdtImportEffects(Store store, GdtService gdtService, JobRepository jobRepository) {
        super(store);
        this.gdtService = gdtService;
        this.jobRepository = jobRepository;
    }

    @PostConstruct
    @Override
    public void setup()
    {
        // The filter must run before distinctUntilChanged, because the key reads getGdtSettings()
        // from the entity. Only a changed key re-runs initialisation, so re-applying the same
        // settings leaves the running service untouched.
        createEffect("Initialize/update GDT service when ClientConfiguration was applied (startup / settings changed)",
                () -> actions$.ofType(ClientConfigurationApplied.class)
                        .filter(action -> Objects.nonNull(action.getEntity()))
                        .distinctUntilChanged(action -> IntegrationSchedulerKey.of(action.getEntity(), action.getEntity().getGdtSettings().comparisonSignatureImport())) // nur wenn sich Settings ändern, wirklich neues auslösen
                        .flatMap(this::initGdtImportService));

        // import observed gdt file if triggered via observer
        createEffect("Import detected GDT file", () -> {
            final Observable<ClientConfiguration> config$ = store.select(ClientConfigurationSelectors.selectConfig);

            final Observable<GdtFileImportAction> actions$ = store.ofType(GdtFileImportAction.class);

            // withLatestFrom drops import actions that arrive before the config selector has
            // emitted once, so no import happens before a configuration exists.
            return actions$.withLatestFrom(config$, Pair::of)
                    .flatMap(data -> {
                        final ClientConfiguration clientConfiguration = data.getRight();
                        final GdtFileImportAction action = data.getLeft();
                        GdtIntegration gdt = action.getGdt();
                        try {
                            final GdtService.GdtFileImportResult importResult = gdtService.importGdtFile(gdt.getImportFile(), clientConfiguration);
                            // The stage is set only after importGdtFile returns without throwing,
                            // and the delete effect keys on this FILE_IMPORTED stage to tell
                            // imports that succeeded from the rest.
                            gdt = gdt.with(g ->  g.stage(Integration.STAGE.FILE_IMPORTED));
                            // import successful -> pass entity data to job creation
                            final JobCreateFromGdtFileAction createAction = new JobCreateFromGdtFileAction(gdt, importResult.patientData(), importResult.jobType());
                            return Observable.just(createAction.followingOn(action));
                        } catch (GdtService.GdtImportException e) {
                            LOGGER.error(e.getMessage(), e);
                            // On failure the action carries the import file returned by the
                            // exception in place of the original one, so downstream handling sees
                            // the service's updated view of the file.
                            final GdtIntegration updatedGdt = gdt.with(g -> g.importFile(e.getUpdatedImportFile()));
                            importsInFlight.remove(gdt.getImportFile().getSha256Checksum());
                            return Observable.just(new GdtInvalidFileDetectedAction(updatedGdt, "File content invalid.")
                                    .followingOn(action));
                        }
                    });
        });

        // delete gdt import files after we have imported them.
        // We only want delete files which were imported and persisted without errors
        // we need the config to get the import directory of the file.
        createEffect("Delete GDT import file after the job was written and gdt is in state FILE_IMPORTED", () -> {

            final Observable<ClientConfiguration> config$ = store.select(ClientConfigurationSelectors.selectConfig);

            return actions$.ofType(JobCreateSuccessAction.class)
                    .withLatestFrom(config$, Pair::of)
                    .filter(a -> Integration.stageOf(a.getLeft().getEntity().getIntegration()) == Integration.STAGE.FILE_IMPORTED)
                    // At this point in time we filtered all actions that successfully processed gdt imports
                    .filter(a -> a.getLeft().getEntity().getIntegration() instanceof GdtIntegration)
                    .flatMap(data -> {
                        final EntityAwareAction<Job> action = data.getLeft();
                        final GdtIntegration gdt = (GdtIntegration) action.getEntity().getIntegration();
                        // if job is not successfully persisted we should keep the file, so no action dispatched.
                        try {
                            // Persisting comes before deletion. If upsert throws, the stream
                            // returns empty, no delete is tried, and the file stays in place for a
                            // later attempt.
                            jobRepository.upsert(action.getEntity());
                        } catch (DirtyWriteException | IOException e) {
                            LOGGER.error("Job {} could not be persisted, keeping GDT import file", action.getEntity().getId(), e);
                            importsInFlight.remove(gdt.getImportFile().getSha256Checksum());
                            return Observable.empty();
                        }

                        final ClientConfiguration clientConfiguration = data.getRight();

                        // The path is the one the file was detected at. If that is unknown, it
                        // combines the latest configured import directory with the file's own
                        // name, e.g. directory "/data/gdt" and file "in.gdt" give
                        // "/data/gdt/in.gdt".
                        final Path detectedPath = importPaths.remove(gdt.getImportFile().getSha256Checksum());
                        final Path path = detectedPath != null ? detectedPath : Path.of(clientConfiguration.getGdtSettings().getImportDirectory(), gdt.getImportFile().getFileName());
                        if (path.toFile().exists()) { // race condition, maybe file got deleted in between (?)
                            try {
                                LOGGER.info("Deleting GDT import file.");
                                Files.delete(path);
                                LOGGER.info("Successfully deleted GDT import file.");
                                importsInFlight.remove(gdt.getImportFile().getSha256Checksum());
                                // A deleted-file action is emitted only when Files.delete
                                // succeeds; a failed delete or a missing file ends with an empty
                                // stream.
                                return Observable.just(new GdtImportFileDeletedAction(action.getEntity()).followingOn(action));
                            } catch (IOException e) {
                                LOGGER.warn("Failed to delete GDT import file. Abort processing.");
                            }
                        } else {
                            LOGGER.warn("GDT import file does not exist. Abort processing.");
                            importsInFlight.remove(gdt.getImportFile().getSha256Checksum());
                        }
                        return Observable.empty();
                    });
        });
    }

    /**
     * When GDT is active, an empty import directory or file name stops the setup with an empty
     * result. In that case initServiceWithSettings is never called, so the service keeps its
     * previous state. When GDT is inactive, these checks are skipped and the service is still
     * called with gdtActive false.
     */
    private Observable<? extends Action> initGdtImportService(ClientConfigurationApplied action) {
        GdtSettings settings = action.getEntity().getGdtSettings();
        boolean gdtActive = action.getEntity().isIntegrationActive(IntegrationMode.GDT);
        try {
            if (gdtActive) {
                if (StringUtils.isEmpty(settings.getImportDirectory())) {
                    LOGGER.warn("GDT import directory is empty. GDT import deactivated.");
                    return Observable.empty();
                }
                if (StringUtils.isEmpty(settings.getImportFileName())) {
                    LOGGER.error("GDT import filename is empty. GDT import deactivated.");
                    return Observable.empty();
                }
            }
            gdtService.initServiceWithSettings(gdtActive, settings, this);
            LOGGER.info("GDT file import init complete.");
            // The applied action is emitted only after initServiceWithSettings returns without
            // throwing.
            return Observable.just(new GdtConfigurationAppliedAction(settings).followingOn(action));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // Any exception from initialisation leads to two actions: an error dialog for the
            // user, and a validation request for the same settings, so the settings form can point
            // to the fields that are wrong.
            final Notification notification = Notification.builder()
                    .title(I18n.$("GDT"))
                    .message(I18n.$("Error while observing directory for incoming files. Please check configuration."))
                    .severity(NotificationSeverity.ERROR)
                    .build();
            final Action notificationDialog = new NotificationDialogAction(notification).followingOn(action);
            // Unlike the dialog action, this action is not chained with followingOn.
            final Action validateSettings = new GdtConfigurationFormValidationAction(settings);
            return Observable.just(notificationDialog, validateSettings);
        }
    }

    @Override
    public void handle(Path p, GdtSettings settings) {
        // The match is an exact String.equals on the bare file name, so it is case-sensitive. Any
        // other file in the watched directory is logged and ignored.
        if (!settings.getImportFileName().equals(p.getFileName().toString())) {
            LOGGER.info("File {} does not match configured import file name {}. No import triggert.", p.getFileName(), settings.getImportFileName());
            return;
        }
        try {
            final GdtImportFile gdtFile = (GdtImportFile) GdtFileHelper.read(p, settings, GdtImportFile.builder());
            final GdtIntegration gdt = GdtIntegration.builder().importFile(gdtFile).build();
            // A file that was read but fails isValid takes the invalid-file path without going
            // through the import effect.
            if (gdtFile.isValid()) {
                if (!importsInFlight.add(gdtFile.getSha256Checksum())) {
                    LOGGER.info("GDT file {} is already being imported.", p.getFileName());
                    return;
                }
                importPaths.put(gdtFile.getSha256Checksum(), p);
                store.dispatch(new GdtFileImportAction(gdt));
            } else {
                store.dispatch(new GdtInvalidFileDetectedAction(gdt, "Failed to parse GDT file."));
            }
        } catch (IOException e) {
            LOGGER.warn(e.getMessage(), e);
            // When the file cannot be read, no GdtIntegration exists yet, so the invalid-file
            // action gets the path string and the exception message.
            store.dispatch(new GdtInvalidFileDetectedAction(p.toString(), e.getMessage()));
        }
    }

}
