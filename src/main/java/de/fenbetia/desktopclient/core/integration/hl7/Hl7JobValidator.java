/*
 * Reports HL7 jobs whose transmission has sat at EXPORT_QUEUED longer than the configured alert
 * delay. A job passes through a chain of guards in this order: HL7 integration active, job sourced
 * from HL7, integration of HL7 type, stage EXPORT_QUEUED, stage timestamp present. Only when all
 * pass is the elapsed time compared with the delay. An empty Optional means nothing to report;
 * otherwise the list holds exactly one issue carrying a localized message.
 */
package de.fenbetia.desktopclient.core.integration.hl7;

import de.fenbetia.desktopclient.core.integration.Integration;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Settings;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.job.IJobValidator;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobIssue;
import de.fenbetia.desktopclient.model.job.JobSource;

import io.avaje.inject.Component;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic {@link IJobValidator} for HL7 jobs
 */
@Component
public class Hl7JobValidator implements IJobValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(Hl7JobValidator.class);

    /**
     * Passed to JobIssue.create to identify this issue kind, so other code can recognize
     * transmission issues by this key.
     */
    public static final String HL7_TRANSMISSION_ISSUE = "hl7-transmission-issue";
    
    @Override
    public String group() {
        return JobSource.HL7.name();
    }

    @Override
    public Optional<List<JobIssue>> validate(Job job, ClientConfiguration clientConfiguration) {
        // Checked before the job is inspected, so no job is flagged while HL7 integration is
        // switched off in the configuration.
        if (!clientConfiguration.isIntegrationActive(IntegrationMode.HL7)) {
            LOGGER.debug("HL7 integration is not active");
            return Optional.empty();
        }

        if (job.getJobSource() != JobSource.HL7) {
            return Optional.empty();
        }

        if (job.getIntegration() instanceof Hl7Integration hl7Integration) {

            final Integration.STAGE stage = hl7Integration.getStage();

            if (stage == Integration.STAGE.EXPORT_QUEUED) {

                final Instant stageChangedAt = hl7Integration.getStageChangedAt();
                if (stageChangedAt == null) {
                    // A job without timestamp cannot be judged
                    LOGGER.debug("Job {} rests at {} without a stage timestamp; cannot judge whether it is overdue",
                            job.getId(), stage);

                } else {

                    // Checkup: If the HL7 transmission is stuck at EXPORT_QUEUED for longer than the
                    // tolerated window it is most likely a transmission issue

                    final Hl7Settings hl7Settings = clientConfiguration.getHl7Settings();
                    // The tolerated time at EXPORT_QUEUED before a job counts as failed.
                    final Duration allowed = hl7Settings.getFailedExportAlertDelay();

                    // Example: queued at 10:00 with a 15-minute delay, the job is reported only
                    // from just after 10:15 on.
                    if (overdue(stageChangedAt, allowed)) {
                        LOGGER.debug("HL7 transmission for job {} is overdue at stage {} since {}", job.getId(), stage, stageChangedAt);
                        // Only the message is replaced on the created issue; job id, group and key
                        // come from create.
                        return Optional.of(List.of(JobIssue.create(job.getId(), JobSource.HL7.name(), HL7_TRANSMISSION_ISSUE)
                                .toBuilder()
                                .message(I18n.$("HL7 transmission failed. Please check your HL7 setup."))
                                .build()));
                    } else {
                        LOGGER.trace("No issues present.");
                    }
                }

            }
        } else {
            LOGGER.debug("Job {} is an HL7 job but carries a non-HL7 integration; nothing to check", job.getId());
        }
        return Optional.empty();
    }

    /**
     * Strictly after: at exactly reference plus allowed the job is not yet overdue. Uses the
     * current clock on each call, so the result changes over time for the same job.
     */
    private boolean overdue(final Instant reference, final Duration allowed) {
        return Instant.now()
                .isAfter(reference.plus(allowed));
    }
}
