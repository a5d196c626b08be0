/*
 * Stores and loads Job entities through the deposit-box base repository, wired with a Job
 * converter, the job conflict resolution, the job observer effects and an owner id pattern that
 * only accepts UUIDs. The same bean also checks during configuration validation that the
 * configured job data path is writable. It runs as a graceful shutdown task with a fixed order
 * value. getReportBlobPath turns a job's report blob reference into a path, but only when that
 * file exists on disk.
 */
package de.fenbetia.desktopclient.job;

import de.fenbetia.depositbox.AbstractDepositBoxRepository;
import de.fenbetia.depositbox.DepositConverterFactory;
import de.fenbetia.desktopclient.configuration.validation.PersistencePathValidator;
import de.fenbetia.desktopclient.core.entity.conflict.ConflictResolutionService;
import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.desktopclient.core.validation.ValidationResult;
import de.fenbetia.desktopclient.job.effects.JobDepositBoxObserverEffects;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.GracefulShutdownTask;

import io.avaje.inject.Component;

import java.io.IOException;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Depositbox-Repository for {@link Job}.
 */
@Component
public class JobRepository extends AbstractDepositBoxRepository<Job>
        implements PersistencePathValidator, GracefulShutdownTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(JobRepository.class);

    /**
     * Order value reported by shutdownOrder for this repository's graceful shutdown task.
     */
    public static final int SHUTDOWN_ORDER = 810;

    /**
     * Owner ids must be valid uuids.
     */
    private static final Pattern OWNER_ID_PATTERN = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /**
     * Instance used only to hand file helpers to validateWritabilityForPath.
     */
    private final FileUtils fileUtils = new FileUtils();

    public JobRepository(JobDepositBoxObserverEffects eventObserver,
                         ConflictResolutionService conflictResolutionService,
                         DepositConverterFactory converterFactory) {

        // The owner id pattern passed here makes the base repository accept only UUID-formed owner
        // ids.
        super(converterFactory.create(Job.class),
                conflictResolutionService.jobConflictResolution(),
                eventObserver,
                OWNER_ID_PATTERN);
    }

    @Override
    public boolean init(String installationID, Path persistencePath) throws IOException {
        // Only delegates to the base implementation, so initialisation behaves exactly as in
        // AbstractDepositBoxRepository.
        return super.init(installationID, persistencePath);
    }

    @Override
    public ValidationResult validateWritability(ClientConfiguration clientConfiguration, ValidationResult toValidate) {
        // Checks the directory configured as jobDataPath and reports problems under that key,
        // accumulating them into the passed ValidationResult.
        return this.validateWritabilityForPath(
                fileUtils,
                Path.of(clientConfiguration.getJobDataPath()),
                "jobDataPath",
                toValidate);
    }

    public Path getReportBlobPath(Job job) {
        // Both checks are needed: a missing reference and one reporting itself invalid both skip
        // resolution.
        if (job.getReportBlobFileReference() != null && job.getReportBlobFileReference().isValid()) {
            final var reportBlobPath = resolveBlobPath(job, job.getReportBlobFileReference());
            // A resolved path whose file is absent counts as no blob, so callers never get a path
            // to a missing file.
            if (reportBlobPath != null && reportBlobPath.toFile().exists()) {
                return reportBlobPath;
            }
        }
        // Callers must handle null, which stands for a missing, invalid, unresolvable or
        // non-existent report blob.
        return null;
    }

    @Override
    public int shutdownOrder() {
        return SHUTDOWN_ORDER;
    }
}
