/*
 * Validates GDT settings by merging problem lists from three checks into one result: the export
 * directory path, the import directory path, and the export file name. An empty merged list means
 * every check passed.
 */
package de.fenbetia.desktopclient.core.integration.gdt.effect.validate;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.desktopclient.configuration.PathValidator;
import de.fenbetia.desktopclient.core.integration.gdt.GdtExportFileNaming;
import de.fenbetia.desktopclient.core.integration.gdt.GdtSettings;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.core.validation.ValidationProblem;
import de.fenbetia.desktopclient.core.validation.ValidationResult;

import io.avaje.inject.Component;

@Component
public class GdtConfigurationValidator {

    public ValidationResult validate(GdtSettings gdtSettings) {
        // Both path checks always run, so problems for both directories are reported together and
        // not one at a time.
        ValidationResult exportResult = new PathValidator("gdtSettings.exportDirectory", gdtSettings.getExportDirectory()).validate();
        ValidationResult importResult = new PathValidator("gdtSettings.importDirectory", gdtSettings.getImportDirectory()).validate();
        // Problems are kept in order: export directory first, then import directory, then export
        // file name.
        return ValidationResult.builder().problems(exportResult.getProblems()
                .plus(importResult.getProblems())
                .plus(validateExportFileName(gdtSettings))).build();
    }

    /** Rejects an export file name that still carries the {@code .gdt} suffix. */
    private ImmutableList<ValidationProblem> validateExportFileName(GdtSettings gdtSettings) {
        final String exportFileName = gdtSettings.getExportFileName();
        // A missing or blank export file name yields no problem here.
        if (exportFileName == null || exportFileName.isBlank()) {
            return ImmutableList.of();
        }
        // The name is rejected whenever stripGdtSuffix returns a different string. For example,
        // "export.gdt" becomes "export", which differs from the input, so one problem is reported
        // for gdtSettings.exportFileName.
        if (!GdtExportFileNaming.stripGdtSuffix(exportFileName).equals(exportFileName)) {
            return ImmutableList.of(
                    ValidationProblem.builder()
                            .propertyPath("gdtSettings.exportFileName")
                            .message(I18n.$("Remove the .gdt extension."))
                            .build()
            );
        }
        return ImmutableList.of();
    }

}
