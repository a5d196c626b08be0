/*
 * Splits the single data root of a version 2 ClientConfiguration into two paths below it, one for
 * job data and one for report exports. The work is done on a copy of the input, and anything that
 * is not a JSON object is rejected.
 */
package de.fenbetia.desktopclient.configuration.migration;

import de.fenbetia.depositbox.DepositMigrator;
import de.fenbetia.depositbox.DepositableObject;
import de.fenbetia.depositbox.MigrationFailedException;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;

import io.avaje.inject.Component;

import java.nio.file.Path;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Migrates ClientConfiguration from V2 to V3.
 * <p>
 * Replaces {@code dataPath} (single root) with {@code jobDataPath} and {@code reportExportPath}
 * (separate subdirectories of the old root). If {@code dataPath} is missing or empty, the new fields are not set.
 */
@Component
public class ClientConfigurationV2ToV3Migrator implements DepositMigrator {

    @Override
    public Class<? extends DepositableObject> getEntityType() {
        return ClientConfiguration.class;
    }

    @Override
    public int fromVersion() {
        return 2;
    }

    @Override
    public JsonNode migrate(JsonNode data, ObjectMapper objectMapper) throws MigrationFailedException {
        // Non-object input fails the step, with the source version and the untouched input
        // attached, instead of being passed on.
        if (!(data instanceof ObjectNode obj)) {
            throw new MigrationFailedException(
                    "Expected ObjectNode, got " + data.getNodeType(), fromVersion(), data);
        }

        // Edits a deep copy, so the caller's node stays as it was.
        ObjectNode result = obj.deepCopy();

        JsonNode oldDataPath = result.get("dataPath");
        if (oldDataPath != null && !oldDataPath.asString().isEmpty()) {
            String basePath = oldDataPath.asString();
            // Path.of joins with the platform separator, so on Unix a base of /srv/data gives
            // /srv/data/Jobs and /srv/data/Reports.
            result.put("jobDataPath", Path.of(basePath, "Jobs").toString());
            result.put("reportExportPath", Path.of(basePath, "Reports").toString());
        }

        // Runs whether or not the new fields were set, so a missing or empty root leaves neither
        // the old field nor the new ones.
        result.remove("dataPath");

        return result;
    }
}
