/*
 * Builds the Hl7Report for one job in two stages. First it resolves the report PDF: in reference
 * mode it copies the file into a configured directory, otherwise it loads the bytes. Then it maps
 * patient, vital and order data into the record. reportBlobPath is the shared gate for both modes
 * and throws IOException for a missing blob reference or file, so no report is ever built without
 * a document. Missing patient data leaves the patient fields null, and gender falls back to U.
 */
package de.fenbetia.desktopclient.core.integration.hl7.report;

import de.fenbetia.depositbox.BlobFileReference;
import de.fenbetia.desktopclient.core.integration.hl7.Hl7Integration;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7DocumentMode;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Settings;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.patient.MasterData;
import de.fenbetia.desktopclient.model.patient.PatientData;
import de.fenbetia.desktopclient.model.patient.Sex;
import de.fenbetia.desktopclient.model.patient.VitalParameter;

import io.avaje.inject.Component;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;

/**
 * Assembles an {@link Hl7Report} out of a {@link Job} and its {@link Hl7Integration},
 * applies the configured {@link Hl7DocumentMode} to the rendered PDF and maps the
 * patient master data into the report.
 */
@Component
public class Hl7ReportAssembler {

    /**
     * Used only to turn a job's blob reference into a filesystem path.
     */
    private final JobRepository jobRepository;

    public Hl7ReportAssembler(JobRepository jobRepository) {
        this.jobRepository = jobRepository;
    }

    /**
     * Assembles an {@link Hl7Report} for the given job.
     *
     * <p>In {@link Hl7DocumentMode#EMBEDDED_BASE64} the PDF is read into memory
     * as raw bytes. In {@link Hl7DocumentMode#REFERENCE} the PDF is instead copied
     * to the configured {@code documentReferenceDirectory} (overwriting any
     * previous copy for the same job) and only its full path is recorded, so the
     * receiver can access the PDF itself.
     *
     * @param job         the report's job — must have a report blob file reference
     * @param integration the integration the order carried
     * @param settings    the HL7 settings to apply
     * @throws IOException if the PDF is missing or cannot be read/copied
     */
    public Hl7Report assemble(Job job, Hl7Integration integration,
                              Hl7Settings settings) throws IOException {
        // Exactly one of these two ends up non-null, chosen by the document mode. The writer
        // rejects a report whose filled field does not match the mode it is given.
        byte[] reportDocument = null;
        String reportPath = null;
        // In REFERENCE mode the PDF document is copied to the reference directory
        if (settings.getDocumentMode() == Hl7DocumentMode.REFERENCE) {
            Path target = copyReportForReference(job, settings);
            reportPath = target.toString();
        } else {
            // Every mode other than REFERENCE takes this branch and loads the whole file into
            // memory.
            reportDocument = Files.readAllBytes(reportBlobPath(job));
        }

        // Patient data is read only after the document step succeeded, so a missing PDF aborts
        // before any mapping. Each level may be null: without PatientData the id, names and
        // birthdate are null and gender becomes U.
        PatientData patientData = job.getPatientData();
        MasterData masterData = patientData != null ? patientData.getMasterData() : null;
        VitalParameter vitalParameter = patientData != null ? patientData.getVitalParameter() : null;

        return new Hl7Report(
                patientData != null ? patientData.getPatientIdentifier() : null,
                masterData != null ? masterData.getLastname() : null,
                masterData != null ? masterData.getFirstname() : null,
                vitalParameter != null ? vitalParameter.getDateOfBirth() : null,
                toHl7AdministrativeSex(vitalParameter),
                integration.getOrderNumber(),
                integration.getCaseNumber(),
                integration.getServiceCode(),
                integration.getServiceText(),
                observedAt(job),
                reportDocument,
                reportPath);
    }

    /**
     * Resolves the on-disk path of the job's report PDF via the
     * {@link JobRepository}.
     */
    private Path reportBlobPath(Job job) throws IOException {
        // A job without a report reference fails here, with its id in the message, rather than
        // with a NullPointerException later in referenceFileName.
        BlobFileReference blobRef = job.getReportBlobFileReference();
        if (blobRef == null)
            throw new IOException("Job " + job.getId() + " has no report to export");
        Path path = jobRepository.resolveBlobPath(job, blobRef);
        // An unresolved path and a path that is a directory or does not exist both count as
        // missing. When the repository returned null, the message ends in ": null".
        if (path == null || !path.toFile().isFile())
            throw new IOException("Report file not found for job " + job.getId() + ": " + path);
        return path;
    }

    /**
     * Copies the report to the configured document reference directory (creating
     * it if needed, overwriting any previous copy of the same job's report) and
     * returns the copy's path.
     *
     * @throws IOException if no directory is configured or the copy fails
     */
    private Path copyReportForReference(Job job, Hl7Settings settings) throws IOException {
        // The source is checked first, so a missing report is reported even when no reference
        // directory is configured.
        Path source = reportBlobPath(job);

        // StringUtils.isEmpty treats only null and "" as unset; a whitespace-only value passes on
        // to Path.of.
        if (StringUtils.isEmpty(settings.getFileDrop().getDocumentReferenceDirectory()))
            throw new IOException("Document mode RP requires a documentReferenceDirectory, "
                    + "but none is configured");

        Path directory = Path.of(settings.getFileDrop().getDocumentReferenceDirectory());
        // Also creates missing parent directories, and does nothing when the directory already
        // exists.
        Files.createDirectories(directory);
        Path target = directory.resolve(referenceFileName(job));
        // REPLACE_EXISTING lets a re-export of the same job overwrite its earlier copy instead of
        // failing with FileAlreadyExistsException.
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /** {@code <job-id>_<blob-name>} — unique per job, recognizable for the receiver. */
    private static String referenceFileName(Job job) {
        // Example: a job with id 42 and blob name report.pdf gives 42_report.pdf. The id prefix
        // keeps copies of different jobs that share a blob name apart in one directory.
        return job.getId() + "_" + job.getReportBlobFileReference().getBlobName();
    }

    private static LocalDateTime observedAt(Job job) {
        // Uses the recording's import time. Without a recording the result is null, and the writer
        // then omits OBR-7 and TXA-4.
        return job.getRecording() != null ? job.getRecording().getImportedAt() : null;
    }

    /** {@link Sex} → HL7 administrative sex: M, F or U (unknown). */
    private static String toHl7AdministrativeSex(VitalParameter vitalParameter) {
        Sex sex = vitalParameter != null ? vitalParameter.getSex() : null;
        // A missing VitalParameter and a missing sex both map to U. The switch below has no
        // default, so it must cover every Sex constant to compile, which means the result is never
        // null.
        if (sex == null) return "U";
        return switch (sex) {
            case MALE -> "M";
            case FEMALE -> "F";
            case UNDEFINED -> "U";
        };
    }
}
