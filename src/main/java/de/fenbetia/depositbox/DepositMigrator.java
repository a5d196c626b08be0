/*
 * Upgrades the stored JSON of one entity type by exactly one version, from fromVersion to
 * fromVersion plus one; MigratingDepositConverter chains these steps.
 */
package de.fenbetia.depositbox;

import java.nio.file.Path;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

public interface DepositMigrator {

    Class<? extends DepositableObject> getEntityType();

    int fromVersion();

    JsonNode migrate(final JsonNode data, final ObjectMapper objectMapper) throws MigrationFailedException;

    /**
     * The default ignores objectDir and uses the two-argument migrate.
     */
    default JsonNode migrate(final JsonNode data, final ObjectMapper objectMapper, final Path objectDir)
            throws MigrationFailedException {
        return migrate(data, objectMapper);
    }
}
