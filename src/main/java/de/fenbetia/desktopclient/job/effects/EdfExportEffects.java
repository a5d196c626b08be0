/*
 * Reacts to jobs entering the result-processing stage by copying the recording's EDF file into a
 * subfolder of the configured job data path. The single effect pairs each stage transition with
 * the latest job state and client configuration, then switches to the IO scheduler. skipEdfExport
 * decides whether to act. When it does, resolveEdfPath picks the first valid EDF blob among the
 * recording's ECG events, and generateEdfFilename builds a name from patient, first-event time and
 * device serial. The copy outcome is emitted as a success or failure action that follows on the
 * triggering transition.
 */
package de.fenbetia.desktopclient.job.effects;

import de.fenbetia.depositbox.BlobFileReference;
import de.fenbetia.desktopclient.configuration.ClientConfigurationSelectors;
import de.fenbetia.desktopclient.core.device.type.DeviceTypeName;
import de.fenbetia.desktopclient.core.recording.Recording;
import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;
import de.fenbetia.desktopclient.core.recording.event.ecg.EcgRecordingEvent;
import de.fenbetia.desktopclient.core.report.ReportFilenameProvider;
import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.job.JobSelectors;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.actions.EdfExportFailureAction;
import de.fenbetia.desktopclient.job.actions.EdfExportSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobStageTransitionAction;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobStage;
import de.fenbetia.desktopclient.model.job.JobType;
import de.fenbetia.desktopclient.model.patient.MasterData;
import de.fenbetia.desktopclient.model.patient.PatientData;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class EdfExportEffects extends EffectCreator {

    /**
     * Folder name appended to the configured job data path to form the export target directory.
     */
    public static final String EDF_DIR_NAME = "Holter EDF data";
    private static final String UNKNOWN = "UNKNOWN";
    /**
     * The time resolution is minutes, without seconds. Two recordings of the same patient and
     * device that start in the same minute get the same name, and the later copy replaces the
     * earlier one.
     */
    private static final DateTimeFormatter EDF_DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmm");

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private final FileUtils fileUtils = new FileUtils();

    private final JobRepository jobRepository;

    public EdfExportEffects(Store store, JobRepository jobRepository) {
        super(store);
        this.jobRepository = jobRepository;
    }

    @Override
    @PostConstruct
    public void setup() {
        createEffect("Copy EDF to EDF folder", () -> {
            final Observable<ClientConfiguration> clientConfig$ = store.select(ClientConfigurationSelectors.selectConfig);
            final Observable<JobState> edfJobState$ = store.select(JobSelectors.selectState);

            // withLatestFrom emits only after both the job state and the configuration have
            // emitted at least once. Transitions arriving before that are dropped.
            return actions$
                    .ofType(JobStageTransitionAction.class)
                    .filter(action -> action.getToStage() == JobStage.RESULT_PROCEESSING)
                    .withLatestFrom(edfJobState$, clientConfig$, Triple::of)
                    .observeOn(Schedulers.io())
                    .flatMap(data -> {
                        final JobStageTransitionAction action = data.getLeft();
                        final ClientConfiguration config = data.getRight();
                        // orElseThrow raises NoSuchElementException when the job id is not in the
                        // state snapshot. It is not caught here, so it travels into the stream as
                        // an error.
                        final Job job = data.getMiddle().find(action.getJobId()).orElseThrow();
                        final Recording recording = job.getRecording();

                        // Jobs that are skipped produce no action at all, unlike the failure cases
                        // below, which always emit one.
                        if (skipEdfExport(job, config)) {
                            return Observable.empty();
                        }

                        // Empty when the recording or its event list is null, or when no ECG event
                        // holds a non-null, valid EDF blob.
                        final Optional<Path> edfPathOpt = resolveEdfPath(job, recording);
                        if (edfPathOpt.isEmpty()) {
                            logger.warn("No EDF blob found in recording events for job {}", job.getId());
                            return Observable.just(new EdfExportFailureAction(job, "No EDF blob found in recording").followingOn(action));
                        }

                        try {
                            final Path sourcePath = edfPathOpt.get();
                            // Checked before the export folder is created, so a missing source
                            // never leaves an empty folder behind.
                            if (!Files.exists(sourcePath)) {
                                logger.warn("EDF source file does not exist: {}", sourcePath);
                                return Observable.just(new EdfExportFailureAction(job, "EDF source file does not exist: " + sourcePath).followingOn(action));
                            }

                            final Path edfFolder = Path.of(config.getJobDataPath()).resolve(EDF_DIR_NAME);
                            // createDirectories also creates missing parents and does nothing if
                            // the folder already exists.
                            Files.createDirectories(edfFolder);

                            final String filename = generateEdfFilename(recording);
                            final Path targetPath = edfFolder.resolve(filename);

                            // REPLACE_EXISTING overwrites a file of the same name, so running the
                            // stage again refreshes the export instead of failing.
                            Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                            logger.info("EDF file copied to: {}", targetPath);

                            return Observable.just(new EdfExportSuccessAction(job, targetPath.toString()).followingOn(action));
                        } catch (IOException e) {
                            logger.error("Failed to copy EDF file to EDF folder", e);
                            return Observable.just(new EdfExportFailureAction(job, "Failed to copy EDF file: " + e.getMessage()).followingOn(action));
                        }
                    });
        });
    }

    /**
     * True only when the recording has a device whose type name is HXR_EDF. A null recording or
     * device gives false.
     */
    private boolean isHxrEdfJob(Job job) {
        return job.getRecording() != null
                && job.getRecording().getDevice() != null
                && job.getRecording().getDevice().getDeviceType().getName() == DeviceTypeName.HXR_EDF;
    }

    /**
     * Concatenates name part, date part and serial part, then appends ".edf". The first two parts
     * each end with an underscore; the serial part comes unchanged from ReportFilenameProvider.
     * Example: lastname X, firstname Y, a known start time and serial S1 give X_Y_<time>_S1.edf.
     */
    String generateEdfFilename(Recording recording) {
        return getPatientNamePart(recording) +
                getDatePart(recording) +
                getSerialNumberPart(recording) +
                ".edf";
    }

    /**
     * Falls back to UNKNOWN_ when patient data or master data is missing, or when both normalized
     * names are blank. Otherwise it writes lastname then firstname, each followed by an underscore
     * and each left out when blank. So a record with only firstname Y yields Y_.
     */
    private String getPatientNamePart(Recording recording) {
        final PatientData patientData = recording.getPatientData();
        if (patientData == null || patientData.getMasterData() == null) {
            return UNKNOWN + "_";
        }

        final MasterData masterData = patientData.getMasterData();
        final String lastname = fileUtils.normalizeForFilename(masterData.getLastname());
        final String firstname = fileUtils.normalizeForFilename(masterData.getFirstname());

        if (lastname.isBlank() && firstname.isBlank()) {
            return UNKNOWN + "_";
        }

        StringBuilder sb = new StringBuilder();
        if (!lastname.isBlank()) {
            sb.append(lastname).append("_");
        }
        if (!firstname.isBlank()) {
            sb.append(firstname).append("_");
        }
        return sb.toString();
    }

    private String getDatePart(Recording recording) {
        try {
            // getFirst on an empty event list throws NoSuchElementException, and format can throw
            // DateTimeException. Both fall back to UNKNOWN_, just like a null timestamp.
            final LocalDateTime timestamp = recording.getEvents().getFirst().getTimestamp();
            if (timestamp == null) {
                return UNKNOWN + "_";
            }
            return EDF_DATE_FORMAT.format(timestamp) + "_";
        } catch (DateTimeException | NoSuchElementException e) {
            logger.info("Date of first event could not be found, using " + UNKNOWN + " in filename", e);
            return UNKNOWN + "_";
        }
    }

    private String getSerialNumberPart(Recording recording) {
        return ReportFilenameProvider.getSerialNumber(recording.getDevice());
    }

    private Optional<Path> resolveEdfPath(Job job, Recording recording) {
        if (recording == null || recording.getEvents() == null) {
            return Optional.empty();
        }

        // Keeps only ECG events, takes their EDF blob and drops null or invalid references. The
        // first remaining blob is turned into a filesystem path by the job repository; any later
        // valid blobs are ignored.
        return recording.getEvents().stream()
                .filter(EcgRecordingEvent.class::isInstance)
                .map(EcgRecordingEvent.class::cast)
                .map(EcgRecordingEvent::getEdfBlob)
                .filter(Objects::nonNull)
                .filter(BlobFileReference::isValid)
                .findFirst()
                .map(blob -> jobRepository.resolveBlobPath(job, blob));
    }

    /**
     * Returns true for every job that is not of type ECG or not an HXR_EDF recording. It also
     * returns true when the configuration reports an Hxh token, and only that case is logged.
     */
    private boolean skipEdfExport(Job job, ClientConfiguration config) {
        // Only HXR EDF jobs are supported for EDF export
        if (job.getType() != JobType.ECG || !isHxrEdfJob(job)) {
            return true;
        }

        // For HXR EDF jobs: check if a HeartX Service token is configured
        if (config.hasHxhToken()) {
            logger.info("Skipping EDF export for job {} - HeartX Service Token configured", job.getId());
            return true;
        }

        // Token not configured - export EDF locally
        return false;
    }
}
