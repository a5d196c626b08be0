/*
 * Connects the client to a GDT exchange directory in both directions. On initialisation it lists
 * the import directory once in the background and hands existing files, oldest first, to the
 * registered handler. It also starts a polling watcher that passes each created or modified file
 * to the same handler, and importGdtFile then validates such a file and maps it to patient data
 * and a job type. Export runs under the object's monitor: it copies the job's report into the
 * export directory, writes a GDT file that references the copy under a fixed sequential name or an
 * allocated number, and marks the job's integration as exported.
 */
package de.fenbetia.desktopclient.core.integration.gdt;

import de.fenbetia.commons.io.watcher.DirectoryWatcher;
import de.fenbetia.commons.io.watcher.PollingDirectoryWatcher;
import de.fenbetia.desktopclient.core.bplimits.BPLimitService;
import de.fenbetia.desktopclient.core.integration.Integration;
import de.fenbetia.desktopclient.core.report.effect.decorate.EcgReportDecorator;
import de.fenbetia.desktopclient.core.report.jte.components.averagevalues.AverageValuesProvider;
import de.fenbetia.desktopclient.core.report.jte.components.footer.Footer;
import de.fenbetia.desktopclient.core.settings.ApplicationProperties;
import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobType;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;
import de.fenbetia.desktopclient.model.patient.MasterData;
import de.fenbetia.desktopclient.model.patient.PatientData;
import de.fenbetia.desktopclient.model.patient.Sex;
import de.fenbetia.desktopclient.model.patient.VitalParameter;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.GracefulShutdownTask;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Integration via GDT (Gerätedatenträger) files.
 * <p>
 * Steps the service manages:
 * - watches the given directory for GDT import files
 * - parses the incoming GDT files and converts the content to the local data model (import resource)
 * - create GDT outputs and write them into the given directory
 */
@Component
public class GdtService implements GracefulShutdownTask {

    /**
     * Returned by shutdownOrder to place this service among the other graceful shutdown tasks.
     */
    public static final int SHUTDOWN_ORDER = 400;
    private static final Logger LOGGER = LoggerFactory.getLogger(GdtService.class);
    private final ApplicationPropertiesProvider applicationPropertiesProvider;
    private final EcgReportDecorator ecgReportDecorator;
    /**
     * Starts as an unstarted watcher, so stopWatching never receives null, even when GDT is
     * disabled before any watch has begun.
     */
    private DirectoryWatcher importDirectoryWatcher = new PollingDirectoryWatcher();
    /**
     * Set by initServiceWithSettings and cleared by shutdown. The watcher callbacks read this
     * field at each event, so a later initialisation with another handler also redirects an
     * already running watch.
     */
    private GdtImportFileHandler gdtFileHandler;
    /**
     * Used only to resolve where the job's report blob is stored before it is copied next to the
     * export file.
     */
    private final JobRepository jobRepository;
    /**
     * How often a numbered export retries when it loses the allocate-then-claim race against another
     * export of the same name.
     */
    private static final int NUMBERED_EXPORT_ALLOCATION_ATTEMPTS = 5;

    private Store store;

    /**
     * Receives its collaborators through constructor injection. The watcher and handler are
     * configured later through initServiceWithSettings.
     */
    public GdtService(
            ApplicationPropertiesProvider applicationPropertiesProvider,
            EcgReportDecorator ecgReportDecorator,
            JobRepository jobRepository) {
        this.applicationPropertiesProvider = applicationPropertiesProvider;
        this.ecgReportDecorator = ecgReportDecorator;
        this.jobRepository = jobRepository;
    }

    // Accepted procedure indicators (GDT field 8402) per job type.
    public static final Set<String> ABPM_INDICATORS_FK_8402 = Set.of("BDM01", "ABPM");
    /**
     * importGdtFile maps these indicators to ECG jobs, just as the set above maps its indicators
     * to ABPM. A value found in neither set rejects the import.
     */
    public static final Set<String> HOLTER_MONITORING_INDICATORS_FK_8402 = Set.of("EKG04");

    /**
     * Initialises the GDT service with the given settings.
     * <ul>
     *   <li>Repeatedly checks the import path for new GDT files.
     * </ul>
     *
     * @param gdtActive      activate GDT mode
     * @param gdtSettings    GDT settings providing the import directory and polling interval
     * @param gdtFileHandler Function that is called when a new file has been found.
     * @throws IOException if the import directory watch cannot be started
     */
    public void initServiceWithSettings(
            final boolean gdtActive,
            final GdtSettings gdtSettings,
            final GdtImportFileHandler gdtFileHandler) throws IOException {
        // The handler is stored even when GDT is inactive, so it is already in place if a later
        // call activates the watch.
        this.gdtFileHandler = gdtFileHandler;
        if (gdtActive) {
            LOGGER.info("Initialising GDT import directory at {}", gdtSettings.getImportDirectory());
            initImportDirectoryWatcher(gdtSettings);
        } else {
            LOGGER.info("GDT disabled.");
            // Disabling GDT only stops the watch. Files already in the import directory stay
            // untouched.
            stopWatching(this.importDirectoryWatcher);
        }
    }

    /**
     * Expects an import directory string that Path.of accepts. An invalid string throws
     * InvalidPathException before the old watcher is stopped.
     */
    private void initImportDirectoryWatcher(final GdtSettings gdtSettings) throws IOException {
        // Initialise the import file watcher
        final Path importDir = Path.of(gdtSettings.getImportDirectory());

        // Deactivate the watcher, just in case it is running to prevent two watchers at the same directory.
        stopWatching(importDirectoryWatcher);

        // If there are existing files in the import directory, process the files - by last modification time in
        // ascending order, i.e. the oldest GDT file is imported first.
        // Do that once, asynchronously.
        CompletableFuture.runAsync(() -> {
            // Runs on the common fork-join pool, so the handler may be called from that thread
            // while the new watcher already reports events from its own thread.
            try (final Stream<Path> stream = Files.list(importDir)) {
                stream
                        .filter(file -> Files.isRegularFile(file))
                        .sorted(Comparator.comparingLong(p -> p.toFile().lastModified()))
                        .forEach(p -> processExistingImportGdtFile(p, gdtSettings));
            } catch (IOException e) {
                // A failed pre-scan only logs. The watcher below is still started, so new files
                // are picked up even if existing ones were not.
                LOGGER.warn("GDT: Could not pre-scan directory {}: {}", importDir, e, e);
            }
        });

        // The new watcher replaces the field only after the pre-scan has been scheduled. Both
        // consumers pass the path unchanged, while the pre-scan passes absolute paths.
        this.importDirectoryWatcher = new PollingDirectoryWatcher()
                .pollingInterval(gdtSettings.getImportDirectoryPollingInterval())
                .setFileCreatedConsumer(p -> gdtFileHandler.handle(p, gdtSettings))
                .setFileModifiedConsumer(p -> gdtFileHandler.handle(p, gdtSettings))
                .startWatching(Paths.get(gdtSettings.getImportDirectory()));

        LOGGER.info("Initialized GDT integration. Listening for incoming GDT files at location: {}", gdtSettings.getImportDirectory());
    }

    /**
     * Only converts the path to absolute form and logs before delegating, so existing and newly
     * detected files go through the same handler.
     */
    private void processExistingImportGdtFile(final Path p, final GdtSettings gdtSettings) {
        LOGGER.info("Existing GDT file found: {}", p.getFileName());
        // Trigger the loading if any files have been found.
        try {
            gdtFileHandler.handle(p.toAbsolutePath(), gdtSettings);
        } catch (RuntimeException e) {
            LOGGER.warn("GDT: Could not process existing file {}: {}", p, e, e);
        }
    }

    /**
     * Any failure while stopping, including stopping a watcher that never started, is reduced to
     * debug and trace logs so that initialisation and shutdown carry on.
     */
    private void stopWatching(DirectoryWatcher directoryWatcher) {
        try {
            LOGGER.info("Stopping import directory watch.");
            directoryWatcher.stopWatching();
        } catch (Exception e) {
            LOGGER.debug("Failed to stop GDT import directory watch.");
            LOGGER.trace(e.getMessage(), e);
        }
    }

    @Override
    public void shutdown() {
        stopWatching(importDirectoryWatcher);
        // Dropping the handler after stopping the watch means a later initServiceWithSettings has
        // to supply a handler again.
        gdtFileHandler = null;
    }

    @Override
    public int shutdownOrder() {
        return SHUTDOWN_ORDER;
    }

    /**
     * Checks the imported file for content issues and converts the data to internal PatientData model.
     * The validated import file is provided in the exception if the file is invalid.
     *
     * @param flowGdtImportFile GdtImportFile representing the imported file
     * @param clientConfiguration client configuration
     * @return converted patient data and job type.
     * @throws GdtImportException if the file is invalid or has an unknown procedure indicator
     */
    public GdtFileImportResult importGdtFile(
            final GdtImportFile flowGdtImportFile,
            final ClientConfiguration clientConfiguration) throws GdtImportException {

        // Validation produces the file that is checked and passed on. The exceptions below carry
        // this validated instance, not the caller's original, so its recorded findings reach the
        // caller.
        final GdtImportFile validated = GdtFileHelper.validate(flowGdtImportFile, clientConfiguration.getGdtSettings());

        if (!validated.isValid()) {
            throw new GdtImportException("GDT file validation failed. Invalid data.", validated);
        }
        // Field 8402 decides the job type. For example, a value found in
        // HOLTER_MONITORING_INDICATORS_FK_8402 yields JobType.ECG, and any value outside both sets
        // aborts the import.
        final String gdtJobIdentifier = validated.findValue(GdtField.FK_8402);
        JobType jobType = null;
        if (ABPM_INDICATORS_FK_8402.contains(gdtJobIdentifier)) {
            jobType = JobType.ABPM;
        } else if (HOLTER_MONITORING_INDICATORS_FK_8402.contains(gdtJobIdentifier)) {
            jobType = JobType.ECG;
        } else {
            // Unknown value: we cannot turn it into a reliable JobType.
            throw new GdtImportException(
                    "GDT file validation failed. Unknown FK_8402 value: %s.".formatted(gdtJobIdentifier),
                    validated);
        }
        // Height and weight arrive as decimals and are rounded to whole numbers, and the sex code
        // is translated by mapSex. All other fields are copied as the validated file holds them.
        final PatientData patientData = PatientData.builder()
                .patientIdentifier(validated.findValue(GdtField.FK_3000))
                .masterData(MasterData.builder()
                        .lastname(validated.findValue(GdtField.FK_3101))
                        .firstname(validated.findValue(GdtField.FK_3102))
                        .build())
                .vitalParameter(VitalParameter.builder()
                        .dateOfBirth(validated.findValue(GdtField.FK_3103))
                        .sex(mapSex(validated.findValue(GdtField.FK_3110)))
                        .height(roundSave(validated.findValue(GdtField.FK_3622)))
                        .weight(roundSave(validated.findValue(GdtField.FK_3623)))
                        .build())
                .build();
        return new GdtFileImportResult(patientData, jobType);
    }

    /**
     * Returns null for a missing value instead of failing. Otherwise it rounds half up, so 172.5
     * becomes 173 and 64.4 becomes 64.
     */
    private Integer roundSave(final Float value) {
        if (value == null) return null;
        return Math.round(value);
    }

    /**
     * Interprets the sex value used by the GDT standard.
     *
     * @param gdtValue value of the FK_3110. Values other than 1 and 2 are interpreted as UNDEFINED.
     * @return detected sex or undefined
     */
    private Sex mapSex(final Integer gdtValue) {
        // A missing field 3110 is treated like any unknown code. For example, 3 or null both yield
        // UNDEFINED.
        if (gdtValue == null) return Sex.UNDEFINED;
        return switch (gdtValue) {
            case 1 -> Sex.MALE;
            case 2 -> Sex.FEMALE;
            default -> Sex.UNDEFINED;
        };
    }

    /**
     * Exports the job to a GDT file, written either as numbered or as sequential export file depending on
     * the GDT settings, together with a copy of the report in the export directory.
     *
     * @param job  Flow job
     * @param manualExport {@code true} if the user triggered the export by hand.
     *             Only then is a still pending sequential export discarded.
     * @return Extended job with updated integration field.
     */
    public synchronized Job exportGdtFile(
            final Job job,
            final ClientConfiguration clientConfiguration,
            final String installationId,
            final boolean manualExport) throws GdtExportFailedException {

        // Only jobs on the GDT integration can be exported. A reused export file keeps its earlier
        // content as the starting point for the GDT exporter, and a missing one starts from an
        // empty builder.
        if (job.getIntegration() instanceof GdtIntegration gdtIntegration) {
            GdtExportFile exportFile = gdtIntegration.getExportFile();
            if (exportFile == null) {
                LOGGER.debug("Creating new export file for job {}.", job.getId());
                exportFile = GdtExportFile.builder().build();
            }
            final GdtSettings gdtSettings = clientConfiguration.getGdtSettings();
            final Path exportDirectory = Path.of(gdtSettings.getExportDirectory());

            // Checked before either export path so that a missing directory fails fast, before any
            // report copy or file is written.
            if (!exportDirectory.toFile().exists())
                throw new GdtExportFailedException("Export directory not present");

            // The numbered and sequential paths share writeExportFile and exported and differ only
            // in how they choose the target name and deal with an existing file.
            if (gdtSettings.isNumberedExport()) {
                // Every export writes its own numbered file.
                return exportNumbered(job, gdtIntegration, clientConfiguration, gdtSettings,
                        exportDirectory, exportFile, installationId);
            }
            return exportSequential(job, gdtIntegration, clientConfiguration, gdtSettings,
                    exportDirectory, exportFile, installationId, manualExport);
        }
        throw new GdtExportFailedException("Job %s is not on the GDT integration (%s); cannot write a GDT export file."
                .formatted(job.getId(), job.getIntegration().getClass().getSimpleName()));
    }

    /**
     * Writes the sequential export file plus the report copy beside it. The file name is fixed, so the
     * export fails while a previous export has not been collected yet (unless the user triggered the
     * export manually, which discards the pending one first).
     */
    private Job exportSequential(
            final Job job,
            final GdtIntegration gdtIntegration,
            final ClientConfiguration clientConfiguration,
            final GdtSettings gdtSettings,
            final Path exportDirectory,
            final GdtExportFile exportFile,
            final String installationId,
            final boolean manualExport) throws GdtExportFailedException {
        // Every sequential export targets this single fixed name, so at most one export can wait
        // in the directory at a time.
        final Path gdtExportPath = exportDirectory.resolve(gdtSettings.sequentialExportFileName());
        if (manualExport) {
            // The user triggered this export on purpose, so a pending export is discarded
            // together with its report copy and the current job wins.
            try {
                // Must run before the existence check below. Otherwise a manual export would
                // always fail on the very file it is meant to replace.
                discardPendingSequentialExport(gdtSettings, exportDirectory);
            } catch (IOException e) {
                throw new GdtExportFailedException(e.getMessage(), e);
            }
        }
        // A non-manual export never overwrites an uncollected file. The whole export fails
        // instead, and nothing is copied.
        if (Files.exists(gdtExportPath)) {
            throw new GdtExportFailedException("GDT export file name %s is taken by an export that has not been collected yet"
                    .formatted(gdtExportPath.getFileName()));
        }
        // Starts as null so that a failure inside copyReport, before any copy exists, makes
        // deleteQuietly a no-op.
        Path gdtReportCopy = null;
        final GdtExportFile written;
        try {
            gdtReportCopy = copyReport(job, clientConfiguration);
            written = writeExportFile(job, gdtIntegration, clientConfiguration, gdtSettings,
                    exportFile, gdtExportPath, gdtReportCopy);
        } catch (Exception e) {
            // Removes the report copy so that a failed export leaves no orphaned report without a
            // GDT file pointing at it.
            deleteQuietly(gdtReportCopy);
            throw new GdtExportFailedException(e.getMessage(), e);
        }
        return exported(job, gdtIntegration, written, gdtExportPath, installationId);
    }

    /**
     * Writes a numbered export file plus report copy. If another export grabs the same number
     * between allocation and claim, the number is reallocated instead of failing.
     */
    private Job exportNumbered(
            final Job job,
            final GdtIntegration gdtIntegration,
            final ClientConfiguration clientConfiguration,
            final GdtSettings gdtSettings,
            final Path exportDirectory,
            final GdtExportFile exportFile,
            final String installationId) throws GdtExportFailedException {
        // Each attempt asks GdtExportFileNaming for a number again, so a number taken in the
        // meantime by another writer is skipped on the next pass.
        final String baseName = gdtSettings.getExportFileName();
        for (int attempt = 1; attempt <= NUMBERED_EXPORT_ALLOCATION_ATTEMPTS; attempt++) {
            final OptionalInt allocated = GdtExportFileNaming.allocate(exportDirectory, baseName);
            if (allocated.isEmpty()) {
                // An empty allocation means no number is free. Retrying cannot help here, so the
                // export fails at once instead of using up the remaining attempts.
                throw new GdtExportFailedException("No free GDT export number in %s - all %d numbers are occupied"
                        .formatted(exportDirectory, GdtExportFileNaming.MAX_NUMBER));
            }
            final int number = allocated.getAsInt();
            final Path gdtExportPath = exportDirectory.resolve(GdtExportFileNaming.numberedFileName(baseName, number));
            // A quick pre-check for a number that was claimed after allocation. The definitive
            // claim is the move in writeExportFile, which fails if the target already exists.
            if (Files.exists(gdtExportPath)) {
                LOGGER.info("GDT export number {} was taken concurrently, reallocating (attempt {}).", number, attempt);
                continue;
            }
            Path gdtReportCopy = null;
            boolean reportCopyShared = false;
            try {
                reportCopyShared = Files.exists(Path.of(gdtSettings.getExportDirectory(),
                        job.getReportBlobFileReference().getBlobName()));
                gdtReportCopy = copyReport(job, clientConfiguration);
                final GdtExportFile written = writeExportFile(job, gdtIntegration, clientConfiguration, gdtSettings,
                        exportFile, gdtExportPath, gdtReportCopy);
                return exported(job, gdtIntegration, written, gdtExportPath, installationId);
            } catch (FileAlreadyExistsException e) {
                LOGGER.info("GDT export number {} was taken concurrently, reallocating (attempt {}).", number, attempt);
                if (!reportCopyShared) deleteQuietly(gdtReportCopy);
            } catch (Exception e) {
                if (!reportCopyShared) deleteQuietly(gdtReportCopy);
                throw new GdtExportFailedException(e.getMessage(), e);
            }
        }
        throw new GdtExportFailedException("Could not allocate a free GDT export number in %s after %d attempts"
                .formatted(exportDirectory, NUMBERED_EXPORT_ALLOCATION_ATTEMPTS));
    }

    /**
     * Fills the GDT export file with patient, examination and application data and writes it into a
     * uniquely named temporary file in the export directory which is moved to the final export file
     * name afterwards.
     */
    private GdtExportFile writeExportFile(
            final Job job,
            final GdtIntegration gdtIntegration,
            final ClientConfiguration clientConfiguration,
            final GdtSettings gdtSettings,
            final GdtExportFile exportFile,
            final Path gdtExportPath,
            final Path gdtReportCopy) throws IOException {
        // The exporter always wraps the basic exportFile
        final GdtExporter exporter = new GdtExporter(exportFile, gdtSettings);

        // Append the default fields from the imported file, the examination type and the patient id.
        exporter.appendDefaultExportFields(
                        gdtIntegration.getImportFile())
                .appendExaminationType(FK8402ByJobType(job.getType()))
                .appendPatientId(
                        job.getPatientData().getPatientIdentifier());

        // Manufacturer and application details come from the application properties on every
        // export, so the values in effect at export time are written.
        final ApplicationProperties applicationProperties = applicationPropertiesProvider.get();
        exporter
                .appendManufacturer(applicationProperties.getProperty("app.manufacturer"))
                .appendManufacturerAddress(applicationProperties.getProperty("app.manufacturer.address"))
                .appendApplicationInformation(
                        applicationProperties.getProperty("app.software.name"),
                        applicationProperties.getProperty("app.version"));

        // Add more fields that differ regarding the job type.
        if (job.getType() == JobType.ABPM) {
            // The job type selects the specific fields. A type matching neither branch gets only
            // the common fields and no document reference.
            appendAbpmSpecificFields(job, exporter, gdtReportCopy);
        } else if (job.getType() == JobType.ECG) {
            appendEcgSpecificFields(job, clientConfiguration, exporter, gdtReportCopy);
        }

        // Write a uniquely named temporary file next to the final export file and move it into place
        // afterwards. The move fails if the export file already exists, so no export is overwritten.
        final Path temporaryFile = gdtExportPath.resolveSibling(
                "%s.%s.tmp".formatted(gdtExportPath.getFileName(), UUID.randomUUID()));
        // The temporary name contains a random UUID, so parallel writers never share a temporary
        // file. For a target name.gdt the temporary file is name.gdt.<uuid>.tmp in the same
        // directory.
        Files.createFile(temporaryFile);
        try {
            final GdtExportFile written;
            // The file was just created empty, so opening it with WRITE and without truncation
            // still yields exactly the exporter's output.
            try (final OutputStream os = Files.newOutputStream(temporaryFile, StandardOpenOption.WRITE)) {
                written = exporter.write(os);
            }
            // Without REPLACE_EXISTING this move throws FileAlreadyExistsException when the target
            // exists. That is the claim exportNumbered relies on to detect a number taken
            // concurrently.
            Files.move(temporaryFile, gdtExportPath);
            return written;
        } catch (Exception e) {
            // Removes the temporary file on any failure, including a lost move. The original
            // exception is rethrown so that callers can still tell a naming conflict apart from
            // other errors.
            deleteQuietly(temporaryFile);
            throw e;
        }
    }

    private Job exported(
            final Job job,
            final GdtIntegration gdtIntegration,
            final GdtExportFile exportFile,
            final Path gdtExportPath,
            final String installationId) {
        // Stores the absolute location as a string along with the current local time and
        // installation id, so the job records which export was written last and from where.
        final GdtExportFile finalExportFile = exportFile.toBuilder()
                .fullQualifiedFileName(gdtExportPath.toString())
                // Record when and by which installation the latest export was performed.
                .latestExportPerformedAt(LocalDateTime.now())
                .latestExportInstallationId(installationId)
                .build();
        // Replaces any previous export file on the integration instead of keeping a history, and
        // moves the stage to EXPORTED.
        GdtIntegration updatedGdt = gdtIntegration
                .withStage(Integration.STAGE.EXPORTED)
                // Replace the currently exported file.
                .with(g -> g.exportFile(finalExportFile));
        return job.with(j -> j.integration(updatedGdt));
    }

    /**
     * A pending sequential export (file still present, not collected).
     * Numbered exports are never reported as pending.
     *
     * @return the file name of the pending export, {@link Optional#empty()} if none
     */
    public Optional<String> findPendingSequentialExport(final ClientConfiguration clientConfiguration) {
        final GdtSettings gdtSettings = clientConfiguration.getGdtSettings();
        // Numbered exports never block one another, so no pending state exists for them.
        if (gdtSettings.isNumberedExport()) {
            return Optional.empty();
        }
        String fileName = gdtSettings.sequentialExportFileName();
        Path pendingFile = Path.of(gdtSettings.getExportDirectory()).resolve(fileName);
        // Pending means only that the fixed file still exists. Its content is not read or checked.
        return Files.exists(pendingFile) ? Optional.of(fileName) : Optional.empty();
    }

    /**
     * Discards a pending sequential export together with its report copy. The name of the referenced
     * report is read from field 6305 of the pending file; only a report that actually sits in the export
     * directory is deleted. If the report cannot be determined, only the report copy stays behind - the
     * pending file itself is deleted regardless.
     */
    private void discardPendingSequentialExport(final GdtSettings gdtSettings, final Path exportDirectory) throws IOException {
        // Returns quietly when nothing is pending, so a manual export without a waiting file
        // behaves like a normal one.
        final Path pendingFile = exportDirectory.resolve(gdtSettings.sequentialExportFileName());
        if (!Files.exists(pendingFile)) {
            return;
        }
        // The report reference lives inside the pending file, so it must be read before that file
        // is deleted.
        final Path pendingReport = pendingReportInExportDirectory(pendingFile, gdtSettings, exportDirectory);
        // The pending GDT file is deleted even when no report could be determined. Only a failure
        // of this deletion aborts the manual export.
        Files.deleteIfExists(pendingFile);
        LOGGER.info("Discarded pending GDT export file {}: the user triggered a manual export.", pendingFile.getFileName());
        if (pendingReport != null) {
            LOGGER.info("Removing report {} of the discarded GDT export file {}.", pendingReport.getFileName(), pendingFile.getFileName());
            deleteQuietly(pendingReport);
        }
    }

    /**
     * The report the pending file points at (field 6305), or null if it cannot be determined safely.
     */
    private static Path pendingReportInExportDirectory(final Path pendingFile, final GdtSettings gdtSettings, final Path exportDirectory) {
        // Returns null on every doubtful outcome, so the caller deletes no report unless this
        // method found an acceptable one.
        final String reference;
        try {
            final GdtFile pending = GdtFileHelper.read(pendingFile, gdtSettings, GdtFile.builder());
            // A file with problems is still queried for field 6305. Only a missing or empty value,
            // or a read error, stops the lookup.
            if (!pending.isValid()) {
                LOGGER.warn("Pending GDT export file {} is not parseable, a report copy may stay behind: {}",
                        pendingFile.getFileName(), pending.getProblems());
            }
            reference = pending.findValue(GdtField.FK_6305);
        } catch (IOException e) {
            LOGGER.warn("Could not read pending GDT export file {}, a report copy may stay behind: {}",
                    pendingFile.getFileName(), e.getMessage());
            return null;
        }
        if (StringUtils.isEmpty(reference)) {
            LOGGER.warn("Pending GDT export file {} has no report reference (field 6305), a report copy may stay behind.",
                    pendingFile.getFileName());
            return null;
        }
        final Path report;
        try {
            // Path.of rejects strings the file system cannot represent. Such a reference is logged
            // and nothing is deleted.
            report = Path.of(reference);
        } catch (InvalidPathException e) {
            LOGGER.warn("Pending GDT export file {} references an unusable path {}, not deleting anything.",
                    pendingFile.getFileName(), reference);
            return null;
        }
        // Only a report located directly in the export directory may be deleted.
        final Path reportDirectory = report.toAbsolutePath().normalize().getParent();
        // Parent is null for a root path, which can never equal the export directory, so such a
        // reference is rejected as well.
        if (reportDirectory == null || !reportDirectory.equals(exportDirectory.toAbsolutePath().normalize())) {
            LOGGER.warn("Pending GDT export file {} references {} outside the export directory {}, keeping it.",
                    pendingFile.getFileName(), reference, exportDirectory);
            return null;
        }
        return report;
    }

    /**
     * Accepts null and already missing files, and only logs a failed deletion, so cleanup never
     * hides the exception that triggered it.
     */
    private static void deleteQuietly(final Path path) {
        if (path == null) return;
        try {
            Files.deleteIfExists(path);
        } catch (final IOException e) {
            LOGGER.warn("Could not remove {}: {}", path, e.getMessage());
        }
    }

    private Path copyReport(final Job job, final ClientConfiguration clientConfiguration) throws IOException {
        // Copy the PDF into the export directory.
        // Must have the same path as referenced in the GDT.
        final Path reportBlobPath = jobRepository.resolveBlobPath(job, job.getReportBlobFileReference());
        // The copy takes the blob's name directly in the export directory. For example, a blob
        // named r.pdf becomes <exportDirectory>/r.pdf, and that exact path is written into the GDT
        // document reference.
        final Path targetFile = Path.of(clientConfiguration.getGdtSettings().getExportDirectory(), job.getReportBlobFileReference().getBlobName());
        if (reportBlobPath != null && reportBlobPath.toFile().exists()) {
            // An older copy with the same name is deleted first, because Files.copy without
            // REPLACE_EXISTING would otherwise throw FileAlreadyExistsException.
            if (targetFile.toFile().exists()) {
                LOGGER.info("Target report file {} already present. Deleting it.", targetFile);
                Files.delete(targetFile);
            }
            Files.copy(reportBlobPath, targetFile);
            return targetFile;
        } else {
            // A report that is missing or cannot be resolved fails the export before any GDT file
            // is written. Callers therefore always receive a non-null copy path.
            throw new IOException("Report file not found");
        }
    }

    /**
     * Casts the exam settings to AbpmExamSettings, so it is only reached for ABPM jobs. Averages
     * are computed over the whole recording with a fresh BPLimitService and provider on every
     * export.
     */
    private void appendAbpmSpecificFields(final Job job, final GdtExporter exporter, final Path gdtReportCopy) {
        final var bpLimitService = new BPLimitService();
        // An empty dipping result does not fail the export. Both dipping columns are written as
        // "-" instead.
        Optional<BPLimitService.DippingClassificationRepresentation> dipping =
                bpLimitService.determineSystoleDippingClassification(job.getRecording(), (AbpmExamSettings) job.getExamSettings());
        final AverageValuesProvider averageValuesProvider = new AverageValuesProvider((AbpmExamSettings) job.getExamSettings());
        exporter
                .appendReportLine(
                        I18n.$("Sys.: {0}, Dia.: {1}, MAP: {2}, HR: {3}, PP: {4}, Dip. Sys: {5}%, Dip. Dia.: {6}%",
                                String.valueOf(averageValuesProvider.getSystoleAverages(job.getRecording()).valueAll()),
                                String.valueOf(averageValuesProvider.getDiastoleAverages(job.getRecording()).valueAll()),
                                String.valueOf(averageValuesProvider.getMapAverages(job.getRecording()).valueAll()),
                                String.valueOf(averageValuesProvider.getHrAverages(job.getRecording()).valueAll()),
                                String.valueOf(averageValuesProvider.getPulsePressureAverages(job.getRecording()).valueAll()),
                                dipping.map(d -> "%.1f".formatted(d.systoleAverageDiff())).orElse("-"),
                                dipping.map(d -> "%.1f".formatted(d.diastoleAverageDiff())).orElse("-")
                        ))
                .appendExaminationDate(Footer.getFirstEventTimestamp(job.getRecording()))
                .appendDocument("ABPM", "PDF", I18n.$("ABPM report"), gdtReportCopy.toString());
    }

    private void appendEcgSpecificFields(final Job job, final ClientConfiguration clientConfiguration, final GdtExporter exporter, final Path gdtReportCopy) {
        // Findings are read from the copied report only when the settings allow it and the job has
        // a report reference. The document entry below is added in every case.
        if (clientConfiguration.getGdtSettings().isIncludeFindingsInGdt() && job.getReportBlobFileReference() != null) {
            ecgReportDecorator.readFindingsText(gdtReportCopy)
                    .ifPresent(findings -> {
                        LOGGER.debug("Including findings text in GDT export for job {}. length={}", job.getId(), findings.length());
                        exporter.appendReportLine(findings);
                    });
        }
        exporter.appendDocument("ECG", "PDF", I18n.$("ECG report"), gdtReportCopy.toString());
    }


    /**
     * Yields, for each job type, a value that importGdtFile accepts for the same type. An exported
     * job therefore carries an indicator that re-imports as the same job type.
     */
    private String FK8402ByJobType(final JobType jobType) {
        // This switch expression has no default, so adding a JobType constant fails compilation
        // here until it gets an indicator.
        return switch (jobType) {
            case ABPM -> "BDM01";
            case ECG -> "EKG04";
        };
    }

    /**
     * Outcome of a successful GDT import: mapped patient data plus the concrete job type.
     */
    public record GdtFileImportResult(PatientData patientData, JobType jobType) {
    }

    /**
     * An inner, non-static class, so each instance is bound to the GdtService that created it.
     */
    public class GdtImportException extends Exception {

        /**
         * The validated import file, including its findings, is kept so that the caller can report
         * what failed instead of only the message.
         */
        private final GdtImportFile updatedImportFile;

        public GdtImportException(String message, GdtImportFile updatedImportFile) {
            super(message);
            this.updatedImportFile = updatedImportFile;
        }

        public GdtImportFile getUpdatedImportFile() {
            return updatedImportFile;
        }
    }

    /**
     * Handles a GDT file found in the import directory.
     */
    public interface GdtImportFileHandler {

        /**
         * Called for both files found by the initial scan and watcher events, possibly from
         * different threads. Implementations must accept a file being reported more than once,
         * since both creation and modification trigger it.
         */
        void handle(final Path importFile, final GdtSettings gdtSettings);

    }

    /**
     * Timestamp of the oldest export file in the configured export directory,
     * derived from the file timestamps.
     *
     * @return last modification time of the oldest export file, empty if the
     * export directory cannot be read or contains no export file.
     */
    public Optional<Instant> oldestExportFileWrittenAt(final GdtSettings gdtSettings) {
        // Missing directory or base-name settings mean nothing can be matched, so the result is
        // empty instead of an error.
        if (StringUtils.isEmpty(gdtSettings.getExportDirectory())
                || StringUtils.isEmpty(gdtSettings.getExportFileName())) {
            return Optional.empty();
        }
        final String sequentialName = gdtSettings.sequentialExportFileName();
        final String baseName = gdtSettings.getExportFileName();
        try (Stream<Path> entries = Files.list(Path.of(gdtSettings.getExportDirectory()))) {
            // Counts only the sequential name and numbered names with the configured base. Files
            // whose timestamp cannot be read are dropped, so timestamps T1 earlier than T2 yield
            // T1.
            return entries
                    .filter(entry -> isExportFile(entry.getFileName().toString(), sequentialName, baseName))
                    .map(GdtService::lastModifiedOrNull)
                    .filter(Objects::nonNull)
                    .min(Instant::compareTo);
        } catch (IOException e) {
            LOGGER.warn("Could not inspect GDT export directory: {}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * <p>Looks at the configured export config, and checks whether all numbers are taken already. This use-case
     * is unlikely but possible.</p>
     *
     * @param gdtSettings GDT settings providing the export directory and file name
     * @return true, if the export configuration and directory configuration currently does not offer a free number.
     */
    public boolean exportNumberRangeExhausted(final GdtSettings gdtSettings) {
        // Unconfigured export settings report false, so this check never signals exhaustion for a
        // setup that cannot export at all.
        if (StringUtils.isEmpty(gdtSettings.getExportDirectory())
                || StringUtils.isEmpty(gdtSettings.getExportFileName())) {
            return false;
        }
        final Path exportDirectory = Path.of(gdtSettings.getExportDirectory());
        // A missing directory also reports false, because an empty or absent directory cannot have
        // all numbers taken.
        if (!exportDirectory.toFile().isDirectory()) return false;

        // Uses the same allocation as exportNumbered. Exhaustion means that call would find no
        // free number and fail immediately.
        return GdtExportFileNaming.allocate(exportDirectory, gdtSettings.getExportFileName()).isEmpty();
    }

    /**
     * Matches whole names only. Temporary files with a .tmp suffix never count as export files,
     * since the sequential name must match exactly and the numbered check is left to
     * GdtExportFileNaming.
     */
    private static boolean isExportFile(final String fileName, final String sequentialName, final String baseName) {
        return fileName.equals(sequentialName) || GdtExportFileNaming.isNumberedFile(fileName, baseName);
    }

    /**
     * Returns null instead of throwing so that one unreadable file, for example one removed while
     * the directory is listed, does not abort the scan.
     */
    private static Instant lastModifiedOrNull(final Path path) {
        try {
            return Files.getLastModifiedTime(path).toInstant();
        } catch (IOException e) {
            LOGGER.debug("Could not read timestamp of {}: {}", path, e.getMessage());
            return null;
        }
    }


}
