/*
 * Deletes a leftover poll timestamp file under the user's home directory and passes the
 * configuration JSON through unchanged, so this version step serves only as a hook for that
 * cleanup. The home directory comes from the injected FileUtils. A failed delete is logged instead
 * of failing the migration.
 */
package de.fenbetia.desktopclient.configuration.migration;

import de.fenbetia.depositbox.DepositMigrator;
import de.fenbetia.depositbox.DepositableObject;
import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;

import io.avaje.inject.Component;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Migrates ClientConfiguration from V3 to V4.
 * <p>
 * Deletes the legacy poll timestamp file from ~/.flow/hxh/ if present. The data itself is unchanged.
 */
@Component
public class ClientConfigurationV3ToV4Migrator implements DepositMigrator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientConfigurationV3ToV4Migrator.class);
    private static final String HXH_CONFIG_DIR = "hxh";
    private static final String POLL_TIMESTAMP_FILE = "last-poll-timestamp";
    private static final String FLOW_USER_DIRECTORY = ".flow";

    private final FileUtils fileUtils;

    public ClientConfigurationV3ToV4Migrator(FileUtils fileUtils) {
        this.fileUtils = fileUtils;
    }

    @Override
    public Class<? extends DepositableObject> getEntityType() {
        return ClientConfiguration.class;
    }

    @Override
    public int fromVersion() {
        return 3;
    }

    @Override
    public JsonNode migrate(JsonNode data, ObjectMapper objectMapper) {
        // Builds home/.flow/hxh/last-poll-timestamp from the three constants; the order of the
        // resolve calls sets the nesting.
        Path timestampFile = fileUtils.getUserHomeDirectory()
                .resolve(FLOW_USER_DIRECTORY)
                .resolve(HXH_CONFIG_DIR)
                .resolve(POLL_TIMESTAMP_FILE);

        // A missing file is not an error, so running the step again only returns the data.
        if (Files.exists(timestampFile)) {
            try {
                Files.delete(timestampFile);
                LOGGER.info("Deleted legacy poll timestamp file: {}", timestampFile);
            } catch (IOException e) {
                // This is only a warning: the step still returns the data, so a file that cannot
                // be deleted does not stop the migration.
                LOGGER.warn("Failed to delete legacy poll timestamp file {}: {}", timestampFile, e.getMessage());
            }
        }

        return data;
    }
}
