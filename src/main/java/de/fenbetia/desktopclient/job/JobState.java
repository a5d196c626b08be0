/*
 * Immutable state of the job entities plus the currently selected job; changes such as select
 * return a new instance built with toBuilder. The query methods copy getEntities into a fresh list
 * and filter that copy, so callers may change the results without touching the state. The export
 * lookups combine integration mode, integration stage and installation ownership.
 */
package de.fenbetia.desktopclient.job;

import de.fenbetia.desktopclient.core.integration.Integration;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobStage;
import de.fenbetia.rx.state.EntityState;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State and mutations for {@link Job}.
 */
@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode(callSuper = true)
public class JobState extends EntityState<Job> {

    private static final Logger LOGGER = LoggerFactory.getLogger(JobState.class);

    /**
     * Minimum token length for findJobForReferenceToken; for example, a token of 14 characters
     * always yields an empty result.
     */
    private static final int REFERENCE_TOKEN_EQUALITY_LENGTH = 15;

    private final Job selectedJob;

    public Job getSelected() {
        return selectedJob;
    }

    public JobState select(Job job) {
        // A null job clears the selection; otherwise the instance that find returns from this
        // state is selected. When find returns empty, the selection is cleared rather than set to
        // the passed object.
        final var canonicalJob = (job == null ) ? null : find(job).orElse(null);
        return toBuilder().selectedJob(canonicalJob).build();
    }

    public static JobState initialState() {
        return builder().build();
    }


    public List<Job> findGdtJobsForExport(String installationInstance, String legacyInstallationId,
                                          Integration.STAGE... stages) {
        final ArrayList<Job> gdtJobs = new ArrayList<>(getEntities());
        // Set.of throws IllegalArgumentException if a stage is passed twice and
        // NullPointerException for a null stage; passing no stages gives an empty set, which
        // removes every job.
        final Set<Integration.STAGE> stageSet = Set.of(stages);
        // A job is kept only if it is on the GDT integration, its integration stage is among the
        // requested ones, and this installation owns it.
        gdtJobs.removeIf(job -> !job.isOnIntegration(IntegrationMode.GDT) ||
                !stageSet.contains(Integration.stageOf(job.getIntegration())) ||
                !isJobOwnedByThisInstallation(job, installationInstance, legacyInstallationId));
        return gdtJobs;
    }

    public List<Job> findHl7JobsForExport(String currentInstallationID, String legacyInstallationId,
                                          Integration.STAGE... stages) {
        final ArrayList<Job> hl7Jobs = new ArrayList<>(getEntities());
        final Set<Integration.STAGE> stageSet = Set.of(stages);
        // Same filter as findGdtJobsForExport, but for the HL7 integration mode.
        hl7Jobs.removeIf(job -> !job.isOnIntegration(IntegrationMode.HL7) ||
                !stageSet.contains(Integration.stageOf(job.getIntegration())) ||
                !isJobOwnedByThisInstallation(job, currentInstallationID, legacyInstallationId));
        return hl7Jobs;
    }

    public static boolean isJobOwnedByThisInstallation(final Job job, final String installationID,
                                                       final String legacyInstallationID) {
        // A set responsible installation decides alone: responsible "A" with installationID "B"
        // gives false even when the legacy ids match. installationID must be non-null here because
        // equals is called on it.
        if ( job.getResponsibleInstallationId() != null ) {
            if ( ! installationID.equals(job.getResponsibleInstallationId()) ) {
                LOGGER.debug("Skipping job {} - responsible installation {} (this installation: {})",
                             job.getId(), job.getResponsibleInstallationId(), installationID);
                return false;
            }
        } else {
            // fall back to the reading installation when no responsible installation is set
            final var readOutBy = job.getRecordingReadOutBy();
            // Without a responsible installation, a job counts as owned only when it was read out
            // by exactly legacyInstallationID; a null readOutBy is never owned.
            if ( readOutBy == null || ! readOutBy.equals(legacyInstallationID)) {
                LOGGER.debug("Skipping job {} - read out by {} (this legacy installation: {})",
                             job.getId(), readOutBy, legacyInstallationID);
                return false;
            }
        }
        return true;
    }

    public List<Job> findInStage(JobStage... stages) {
        // Duplicate or null stages make Set.of throw, as in the export lookups.
        final Set<JobStage> stagesSet = Set.of(stages);

        final ArrayList<Job> jobsOnIntegration = new ArrayList<>(getEntities());
        jobsOnIntegration.removeIf(job -> ! stagesSet.contains(job.getStage()));
        return jobsOnIntegration;
    }

    public static final Set<JobStage> INCOMPLETE_STAGES =
        Set.of(JobStage.READY_FOR_ASSIGNMENT, JobStage.RESULT_PROCEESSING, JobStage.DEVICE_PREPARED);

    public static boolean isIncompleteStage(JobStage stage) {
        // The null check comes first because sets from Set.of throw NullPointerException on
        // contains(null).
        return stage != null && INCOMPLETE_STAGES.contains(stage);
    }

    /**
     * jobs currently in one of {@link #INCOMPLETE_STAGES}
     */
    public List<Job> findIncomplete() {
        // The set becomes an array only to reuse the varargs findInStage, which turns it back into
        // a set, so element order does not matter.
        return this.findInStage(INCOMPLETE_STAGES.toArray(new JobStage[0]));
    }


    public Optional<Job> findJobForReferenceToken(String referenceToken) {
        // StringUtils.isEmpty also catches null, so a null token returns empty instead of failing
        // on length().
        if (StringUtils.isEmpty(referenceToken) ||
            referenceToken.length() < REFERENCE_TOKEN_EQUALITY_LENGTH) {
            return Optional.empty();
        }

        // The first non-hidden job whose id starts with the token wins; if several ids share the
        // prefix, the result depends on the iteration order of getEntities.
        return getEntities().stream()
                .filter(Predicate.not(Job::isHidden))
                .filter(job -> job.getId()
                        .startsWith(referenceToken))
                .findFirst();
    }
}
