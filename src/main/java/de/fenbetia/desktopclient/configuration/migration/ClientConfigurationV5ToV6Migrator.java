/*
 * Turns the GDT export file name stored in a version 5 ClientConfiguration into a base name by
 * dropping a trailing .gdt. migrate copies the document and walks to gdtSettings.exportFileName,
 * returning early at any missing or mismatched step. It leaves the suffix check to stripGdtSuffix.
 */
package de.fenbetia.desktopclient.configuration.migration;

import de.fenbetia.depositbox.DepositMigrator;
import de.fenbetia.depositbox.DepositableObject;
import de.fenbetia.depositbox.MigrationFailedException;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;

import io.avaje.inject.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Migrates {@link ClientConfiguration} from V5 to V6.
 * <p>
 * The GDT export file name in {@code gdtSettings.exportFileName} becomes a base name without the
 * {@value #GDT_SUFFIX} extension. A case-insensitive trailing {@code .gdt} is stripped once; names
 * that are not longer than the suffix stay unchanged.
 * </p>
 */
@Component
public class ClientConfigurationV5ToV6Migrator implements DepositMigrator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientConfigurationV5ToV6Migrator.class);

    private static final String FIELD_GDT_SETTINGS = "gdtSettings";
    private static final String FIELD_EXPORT_FILE_NAME = "exportFileName";
    private static final String GDT_SUFFIX = ".gdt";

    @Override
    public Class<? extends DepositableObject> getEntityType() {
        return ClientConfiguration.class;
    }

    @Override
    public int fromVersion() {
        return 5;
    }

    @Override
    public JsonNode migrate(JsonNode data, ObjectMapper objectMapper) throws MigrationFailedException {
        // Non-object input goes back unchanged instead of failing the step.
        if (!(data instanceof ObjectNode source)) {
            return data;
        }
        ObjectNode root = source.deepCopy();
        // Each early return hands back the copy, so a document without a gdtSettings object or
        // without a string exportFileName passes through unaltered.
        if (!(root.get(FIELD_GDT_SETTINGS) instanceof ObjectNode gdtSettings)) {
            return root;
        }
        JsonNode exportFileName = gdtSettings.get(FIELD_EXPORT_FILE_NAME);
        if (exportFileName == null || exportFileName.isNull() || !exportFileName.isString()) {
            return root;
        }

        String previous = exportFileName.asString();
        String baseName = stripGdtSuffix(previous);
        // Writes and logs only when something was stripped, so a name without the suffix leaves no
        // log entry.
        if (!baseName.equals(previous)) {
            gdtSettings.put(FIELD_EXPORT_FILE_NAME, baseName);
            LOGGER.info("PHX-3969: GDT export file name migrated from {} to base name {}", previous, baseName);
        }
        return root;
    }

    /**
     * Compares the last four characters, ignoring case. "export.GDT" has length 10 and suffixStart
     * 6, so it gives "export"; "report.gdt.gdt" loses one suffix only. ".gdt" on its own is
     * returned whole by the length check, so a name never becomes empty.
     */
    private static String stripGdtSuffix(String fileName) {
        if (fileName.length() <= GDT_SUFFIX.length()) {
            return fileName;
        }
        int suffixStart = fileName.length() - GDT_SUFFIX.length();
        if (fileName.regionMatches(true, suffixStart, GDT_SUFFIX, 0, GDT_SUFFIX.length())) {
            return fileName.substring(0, suffixStart);
        }
        return fileName;
    }
}
