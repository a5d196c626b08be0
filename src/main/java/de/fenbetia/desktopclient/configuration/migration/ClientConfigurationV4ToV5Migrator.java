/*
 * Moves window, sorting, section-expansion and job-validation preferences out of a version 4
 * ClientConfiguration into a separate workspace file under the user's home, then strips them from
 * the configuration JSON. migrate resolves the file path and, only when the file does not exist
 * yet, fills it through extractFrom; the stripping comes afterwards. extractFrom copies the
 * document, applies the workspace enum-value rewrite, and reads each field through readInt,
 * readDuration or the mapper. A failed write aborts the step before any field is stripped.
 */
package de.fenbetia.desktopclient.configuration.migration;

import de.fenbetia.depositbox.DepositMigrator;
import de.fenbetia.depositbox.DepositableObject;
import de.fenbetia.depositbox.MigrationFailedException;
import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.configuration.SectionExpansionConfiguration;
import de.fenbetia.desktopclient.model.configuration.SortConfiguration;
import de.fenbetia.desktopclient.model.configuration.WorkspaceSettings;

import io.avaje.inject.Component;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Migrates {@link ClientConfiguration} from V4 to V5.
 * <p>
 * Workspace preferences (frame location and size, table sorting, section expansion, job validation
 * delay and interval) move out of the {@code ClientConfiguration} into their own user-home file
 * ({@code .flow/workspace.json}), read as {@link WorkspaceSettings}.
 * </p>
 * <p>
 * If that file does not exist yet, this migrator copies the fields from the V4 source document into it.
 * In any case the fields are removed from the {@code ClientConfiguration} document.
 * </p>
 */
@Component
public class ClientConfigurationV4ToV5Migrator implements DepositMigrator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientConfigurationV4ToV5Migrator.class);

    private static final String FIELD_LAST_FRAME_LOCATION_X = "lastFrameLocationX";
    private static final String FIELD_LAST_FRAME_LOCATION_Y = "lastFrameLocationY";
    private static final String FIELD_LAST_FRAME_WIDTH = "lastFrameWidth";
    private static final String FIELD_LAST_FRAME_HEIGHT = "lastFrameHeight";
    private static final String FIELD_SORT_CONFIGURATION = "sortConfiguration";
    private static final String FIELD_SECTION_EXPANSION_CONFIGURATION = "sectionExpansionConfiguration";
    private static final String FIELD_JOB_VALIDATION_START_DELAY = "jobValidationStartDelay";
    private static final String FIELD_JOB_VALIDATION_INTERVAL = "jobValidationInterval";

    /**
     * Lists every key that migrate removes from the configuration. Each key is also read one by
     * one in extractFrom, so a newly moved field must be added in both places to be both copied
     * and stripped.
     */
    private static final String[] FIELDS_TO_STRIP = {
            FIELD_LAST_FRAME_LOCATION_X,
            FIELD_LAST_FRAME_LOCATION_Y,
            FIELD_LAST_FRAME_WIDTH,
            FIELD_LAST_FRAME_HEIGHT,
            FIELD_SORT_CONFIGURATION,
            FIELD_SECTION_EXPANSION_CONFIGURATION,
            FIELD_JOB_VALIDATION_START_DELAY,
            FIELD_JOB_VALIDATION_INTERVAL
    };

    private static final String FLOW_USER_DIRECTORY = ".flow";
    private static final String WORKSPACE_FILE_NAME = "workspace.json";

    private final FileUtils fileUtils;

    public ClientConfigurationV4ToV5Migrator(FileUtils fileUtils) {
        this.fileUtils = fileUtils;
    }

    @Override
    public Class<? extends DepositableObject> getEntityType() {
        return ClientConfiguration.class;
    }

    @Override
    public int fromVersion() {
        return 4;
    }

    @Override
    public JsonNode migrate(JsonNode data, ObjectMapper objectMapper) throws MigrationFailedException {
        Path settingsFile = resolveSettingsFile();

        // An existing file is kept as it is and the values in the configuration are discarded, so
        // a repeated run never overwrites it.
        if (!Files.exists(settingsFile)) {
            try {
                WorkspaceSettings extracted = extractFrom(data, objectMapper);
                // Creates home/.flow first, because writeString fails when the parent directory is
                // missing.
                Files.createDirectories(settingsFile.getParent());
                Files.writeString(settingsFile, objectMapper.writeValueAsString(extracted));
                LOGGER.info("PHX-3692: extracted implicit settings from ClientConfiguration v4 -> {}", settingsFile);
            } catch (IOException e) {
                // Throwing here stops the step before the stripping below, so the preferences stay
                // in the configuration when they could not be written.
                throw new MigrationFailedException("Could not write extracted implicit settings to " + settingsFile,
                        fromVersion(), data, e);
            }
        } else {
            LOGGER.debug("{} already present, skipping extraction", settingsFile);
        }

        // Strips in place on the caller's node and returns that same instance. A non-object input
        // is returned as is, with nothing stripped.
        if (data instanceof ObjectNode objectNode) {
            for (String field : FIELDS_TO_STRIP) {
                objectNode.remove(field);
            }
            return objectNode;
        }
        return data;
    }

    private Path resolveSettingsFile() {
        return fileUtils.getUserHomeDirectory()
                .resolve(FLOW_USER_DIRECTORY)
                .resolve(WORKSPACE_FILE_NAME);
    }

    /**
     * Builds WorkspaceSettings from the V4 fields. A missing or null field, a frame value that is
     * not a number, or a duration that does not parse is skipped, so the builder keeps its own
     * value for it.
     */
    private WorkspaceSettings extractFrom(JsonNode source, ObjectMapper objectMapper) {
        // The stored enum values need the same rewrite WorkspaceV1ToV2Migrator applies
        // before treeToValue parses them.
        JsonNode data = source;
        if (source instanceof ObjectNode objectNode) {
            // Rewrites a deep copy so the enum rewrite leaves the caller's node alone. A
            // non-object source is read as is, and every get on it then yields null.
            ObjectNode remapped = objectNode.deepCopy();
            WorkspaceV1ToV2Migrator.rewriteValues(remapped);
            data = remapped;
        }
        WorkspaceSettings.WorkspaceSettingsBuilder builder = WorkspaceSettings.builder();

        readInt(data, FIELD_LAST_FRAME_LOCATION_X).ifPresent(builder::lastFrameLocationX);
        readInt(data, FIELD_LAST_FRAME_LOCATION_Y).ifPresent(builder::lastFrameLocationY);
        readInt(data, FIELD_LAST_FRAME_WIDTH).ifPresent(builder::lastFrameWidth);
        readInt(data, FIELD_LAST_FRAME_HEIGHT).ifPresent(builder::lastFrameHeight);

        // Null or absent nodes are skipped; otherwise the mapper binds the already rewritten node
        // to SortConfiguration.
        JsonNode sortNode = data.get(FIELD_SORT_CONFIGURATION);
        if (sortNode != null && !sortNode.isNull()) {
            builder.sortConfiguration(objectMapper.treeToValue(sortNode, SortConfiguration.class));
        }

        JsonNode sectionNode = data.get(FIELD_SECTION_EXPANSION_CONFIGURATION);
        if (sectionNode != null && !sectionNode.isNull()) {
            builder.sectionExpansionConfiguration(
                    objectMapper.treeToValue(sectionNode, SectionExpansionConfiguration.class));
        }

        readDuration(data, FIELD_JOB_VALIDATION_START_DELAY).ifPresent(builder::jobValidationStartDelay);
        readDuration(data, FIELD_JOB_VALIDATION_INTERVAL).ifPresent(builder::jobValidationInterval);

        return builder.build();
    }

    /**
     * Returns empty for a missing, null or non-numeric node, so a string such as "100" is ignored
     * rather than parsed.
     */
    private static Optional<Integer> readInt(JsonNode data, String field) {
        JsonNode node = data.get(field);
        if (node == null || node.isNull() || !node.isNumber()) {
            return Optional.empty();
        }
        return Optional.of(node.asInt());
    }

    /**
     * Reads the value as text and parses it as an ISO-8601 duration, so "PT30S" yields 30 seconds.
     * Text that Duration.parse rejects is logged and yields empty instead of failing the
     * migration.
     */
    private static Optional<Duration> readDuration(JsonNode data, String field) {
        JsonNode node = data.get(field);
        if (node == null || node.isNull()) {
            return Optional.empty();
        }
        try {
            return Optional.of(Duration.parse(node.asString()));
        } catch (DateTimeParseException e) {
            LOGGER.warn("Could not parse {} as Duration: {}", field, node);
            return Optional.empty();
        }
    }
}
