/*
 * Decides whether a job waiting for GDT export gets exactly one issue, or none. validate applies
 * its gates in order: GDT integration enabled in the configuration, job source GDT, a
 * GdtIntegration in EXPORT_QUEUED stage. It then checks the export directory, and after that
 * whether the oldest export file has stayed uncollected past the configured alert delay. Settings
 * are read from the ClientConfiguration on every call. The only state held is the injected
 * GdtService, which answers the file-age and number-range questions.
 */
package de.fenbetia.desktopclient.core.integration.gdt;

import de.fenbetia.desktopclient.core.integration.Integration;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.job.IJobValidator;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobIssue;
import de.fenbetia.desktopclient.model.job.JobSource;

import io.avaje.inject.Component;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Produces {@link JobIssue}s for GDT related jobs.
 * <p>
 * This validator is responsible for addition of job issues concerning GDT integration.
 * </p>
 */
@Component
public class GdtJobValidator implements IJobValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(GdtJobValidator.class);

    /**
     * Issue type identifiers passed as the third argument of JobIssue.create; every non-empty
     * result of validate carries exactly one of them.
     */
    public static final String GDT_GENERAL_ISSUE = "gdt-general-issue";
    public static final String GDT_FOLDER_MISSING_ISSUE = "gdt-folder-missing-issue";
    public static final String GDT_NUMBER_RANGE_EXHAUSTED_ISSUE = "gdt-number-range-exhausted-issue";

    private final GdtService gdtService;

    public GdtJobValidator(GdtService gdtService) {
        this.gdtService = gdtService;
    }

    @Override
    public String group() {
        // The enum constant name, the same string used as the source of every issue this validator
        // creates.
        return JobSource.GDT.name();
    }

    @Override
    public Optional<List<JobIssue>> validate(Job j, ClientConfiguration clientConfiguration) {
        // Checked before anything else, so with GDT disabled no job is inspected at all, whatever
        // its source.
        if (!clientConfiguration.isIntegrationActive(IntegrationMode.GDT)) {
            LOGGER.debug("GDT integration is not active");
            return Optional.empty();
        }

        if (j.getJobSource() != JobSource.GDT) {
            return Optional.empty();
        }

        if (j.getIntegration() instanceof GdtIntegration gdtIntegration) {

            // Only jobs still queued for export are checked.
            if (gdtIntegration.getStage() != Integration.STAGE.EXPORT_QUEUED) {
                return Optional.empty();
            }

            // The directory check runs before the overdue check, so an unreachable directory
            // yields only the folder-missing issue and the service is not asked about export
            // files.
            GdtSettings gdtSettings = clientConfiguration.getGdtSettings();
            if (exportDirectoryUnreachable(gdtSettings)) {
                return Optional.of(List.of(JobIssue
                    .create(j.id, JobSource.GDT.name(), GDT_FOLDER_MISSING_ISSUE).toBuilder()
                    .message(I18n.$("Cannot access GDT export directory. Please check your GDT setup."))
                    .build()));
            }

            // An empty result here covers both cases: no export file is present, or the alert
            // delay has not yet passed.
            if (!uncollectedExportOverdue(gdtSettings)) {
                LOGGER.trace("No issues present.");
                return Optional.empty();
            }

            LOGGER.debug("GDT export file not collected, flagging queued job {}", j.getId());
            return Optional.of(List.of(notCollectedIssue(j, gdtSettings)));

        } else {
            // A GDT job with a non-GDT integration; nothing to check.
            LOGGER.debug("Job {} is a GDT job but carries a non-GDT integration; nothing to check", j.getId());
        }

        return Optional.empty();
    }

    private JobIssue notCollectedIssue(Job j, GdtSettings gdtSettings) {
        // Because of the short-circuit, the number range is only queried when numbered export is
        // enabled; otherwise the general not-collected issue is always chosen.
        if (gdtSettings.isNumberedExport() && gdtService.exportNumberRangeExhausted(gdtSettings)) {
            return JobIssue.create(j.id, JobSource.GDT.name(), GDT_NUMBER_RANGE_EXHAUSTED_ISSUE).toBuilder()
                .message(I18n.$("No free GDT export number available. "
                    + "Please check your GDT export directory - the external system is not collecting files."))
                .build();
        }

        return JobIssue.create(j.id, JobSource.GDT.name(), GDT_GENERAL_ISSUE).toBuilder()
            .message(I18n.$("The GDT export file was not collected. "
                + "Please check your GDT export directory - the external system is not collecting files."))
            .build();
    }

    private boolean exportDirectoryUnreachable(GdtSettings gdtSettings) {
        String exportDirectory = gdtSettings.getExportDirectory();
        // isEmpty is also true for null, so a missing setting counts as unreachable, as does a
        // path that does not exist or names a regular file.
        return StringUtils.isEmpty(exportDirectory) || !Path.of(exportDirectory).toFile().isDirectory();
    }

    private boolean uncollectedExportOverdue(GdtSettings gdtSettings) {
        // Example: a file written at 10:00 with a 15 minute delay is overdue only strictly after
        // 10:15, because isAfter is false at exactly 10:15; no file at all gives false.
        return gdtService.oldestExportFileWrittenAt(gdtSettings)
            .map(writtenAt -> Instant.now().isAfter(writtenAt.plus(gdtSettings.getExportFileNotCollectedAlertDelay())))
            .orElse(false);
    }
}
