/*
 * Reports every pair of configured integration directories that are the same folder or nested
 * inside one another, as validation problems addressed to both settings fields. Each directory
 * kind knows its form field path and how to read its value from the GDT or HL7 settings, and a
 * Rule pairs two kinds with a lazily built message. validate picks the rule lists that apply to
 * the active integrations and folds them over one result, which each check returns extended or
 * unchanged.
 */
package de.fenbetia.desktopclient.core.integration;

import de.fenbetia.commons.ImmutableSet;
import de.fenbetia.desktopclient.core.integration.gdt.GdtSettings;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7DocumentMode;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Settings;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.core.validation.ValidationProblem;
import de.fenbetia.desktopclient.core.validation.ValidationResult;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;

import io.avaje.inject.Component;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the integration file-drop directories disjoint. Cross-dialect overlaps are checked as soon
 * as both dialects are active, intra-HL7 overlaps as soon as HL7 is active; every problem touches
 * both colliding fields, so the message renders on both inputs.
 */
@Component
public class IntegrationDirectorySeparationValidator {

    public static final String CODE_OVERLAP = "integration.path.overlap";

    /**
     * Lets GDT and HL7 directories share one rule shape; field is the property path a problem is
     * reported on, pathIn reads the raw configured string.
     */
    private interface Directory {

        String field();

        String pathIn(GdtSettings gdtSettings, Hl7Settings hl7Settings);

    }

    private enum GdtDirectory implements Directory {

        IMPORT("gdtSettings.importDirectory"),
        EXPORT("gdtSettings.exportDirectory");

        private final String field;

        GdtDirectory(String field) {
            this.field = field;
        }

        @Override
        public String field() {
            return field;
        }

        @Override
        public String pathIn(GdtSettings gdtSettings, Hl7Settings hl7Settings) {
            // Only two constants exist, so anything but IMPORT is EXPORT; hl7Settings is not used
            // here.
            return this == IMPORT ? gdtSettings.getImportDirectory() : gdtSettings.getExportDirectory();
        }

    }

    private enum Hl7Directory implements Directory {

        IMPORT("hl7Settings.fileDrop.importDirectory"),
        EXPORT("hl7Settings.fileDrop.exportDirectory"),
        QUARANTINE("hl7Settings.fileDrop.quarantineDirectory"),
        /** Only checked when documents are referenced by path. */
        DOCUMENTS("hl7Settings.fileDrop.documentReferenceDirectory");

        private final String field;

        Hl7Directory(String field) {
            this.field = field;
        }

        @Override
        public String field() {
            return field;
        }

        @Override
        public String pathIn(GdtSettings gdtSettings, Hl7Settings hl7Settings) {
            return switch (this) {
                case IMPORT -> hl7Settings.getFileDrop().getImportDirectory();
                case EXPORT -> hl7Settings.getFileDrop().getExportDirectory();
                case QUARANTINE -> hl7Settings.getFileDrop().getQuarantineDirectory();
                // Null here makes every rule on DOCUMENTS skip, because a blank path ends a check
                // early.
                case DOCUMENTS -> documentReferenceDirectoryInUse(hl7Settings);
            };
        }

        private static String documentReferenceDirectoryInUse(Hl7Settings hl7Settings) {
            // Any document mode other than REFERENCE counts as no directory, whatever is
            // configured.
            return hl7Settings.getDocumentMode() == Hl7DocumentMode.REFERENCE
                    ? hl7Settings.getFileDrop().getDocumentReferenceDirectory() : null;
        }

    }

    /**
     * The message is a supplier so the translated text is only looked up when an overlap is
     * actually found.
     */
    private record Rule(Directory source, Directory target, Supplier<String> message) {
    }

    /**
     * Only pairs involving HL7 import are checked across dialects; GDT import and GDT export are
     * never compared with HL7 export or quarantine.
     */
    private static final List<Rule> CROSS_DIALECT_RULES = List.of(
            new Rule(GdtDirectory.IMPORT, Hl7Directory.IMPORT,
                    () -> I18n.$("GDT import and HL7 import must be separate folders.")),
            new Rule(GdtDirectory.EXPORT, Hl7Directory.IMPORT,
                    () -> I18n.$("GDT export and HL7 import must be separate folders."))
    );

    /**
     * Each rule pairs HL7 import with another HL7 folder; export, quarantine and documents are not
     * checked against each other.
     */
    private static final List<Rule> HL7_RULES = List.of(
            new Rule(Hl7Directory.IMPORT, Hl7Directory.QUARANTINE,
                    () -> I18n.$("HL7 import and HL7 quarantine must be separate folders.")),
            new Rule(Hl7Directory.IMPORT, Hl7Directory.EXPORT,
                    () -> I18n.$("HL7 import and HL7 export must be separate folders.")),
            new Rule(Hl7Directory.IMPORT, Hl7Directory.DOCUMENTS,
                    () -> I18n.$("HL7 import and HL7 documents must be separate folders."))
        );

    /**
     * Problems found in one configuration; an empty result when any argument is missing.
     */
    public ValidationResult validate(ImmutableSet<IntegrationMode> activeIntegrations, GdtSettings gdtSettings, Hl7Settings hl7Settings) {
        // Any missing argument yields an empty result instead of a problem or an exception.
        if (activeIntegrations == null || gdtSettings == null || hl7Settings == null) {
            return ValidationResult.builder().build();
        }
        var result = ValidationResult.builder().build();
        // Cross-dialect rules need both dialects active; with only GDT active nothing is checked
        // at all.
        if (activeIntegrations.contains(IntegrationMode.GDT) && activeIntegrations.contains(IntegrationMode.HL7)) {
            result = check(result, CROSS_DIALECT_RULES, gdtSettings, hl7Settings);
        }
        if (activeIntegrations.contains(IntegrationMode.HL7)) {
            result = check(result, HL7_RULES, gdtSettings, hl7Settings);
        }
        return result;
    }

    /**
     * Threads one result through all rules in order, so problems appear in rule order and earlier
     * ones are kept.
     */
    private ValidationResult check(ValidationResult result, List<Rule> rules, GdtSettings gdtSettings, Hl7Settings hl7Settings) {
        var current = result;
        for (var rule : rules) {
            current = check(current, rule, gdtSettings, hl7Settings);
        }
        return current;
    }

    private ValidationResult check(ValidationResult result, Rule rule, GdtSettings gdtSettings, Hl7Settings hl7Settings) {
        var first = rule.source().pathIn(gdtSettings, hl7Settings);
        var second = rule.target().pathIn(gdtSettings, hl7Settings);
        // An unset or blank directory on either side means the rule cannot collide and is skipped.
        if (StringUtils.isBlank(first) || StringUtils.isBlank(second)) {
            return result;
        }
        // Resolve and normalize so that differently spelled but equal or nested paths are detected.
        var firstPath = Path.of(first).toAbsolutePath().normalize();
        var secondPath = Path.of(second).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so equal paths and a parent with its child
        // overlap, while siblings sharing a text prefix do not. Example: /data/in against
        // /data/in/hl7 overlaps; /data/in against /data/inbox does not. Relative paths are
        // resolved against the working directory first.
        if (!firstPath.startsWith(secondPath) && !secondPath.startsWith(firstPath)) {
            return result;
        }
        // The same message goes on both fields, giving two problems per collision, both with
        // CODE_OVERLAP.
        var message = rule.message().get();
        return result
                .withProblem(problem(rule.source().field(), message))
                .withProblem(problem(rule.target().field(), message));
    }

    private static ValidationProblem problem(String propertyPath, String message) {
        return ValidationProblem.builder()
                .propertyPath(propertyPath)
                .message(message)
                .code(CODE_OVERLAP)
                .build();
    }

}
