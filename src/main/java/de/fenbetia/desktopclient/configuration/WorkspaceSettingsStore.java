/*
 * Reads and writes workspace.json in the directory given by
 * FileUtils.getFlowConfigurationDirectory. load parses the file into a JSON tree and passes it
 * through the registered migrators one schema version at a time until it reaches CURRENT_VERSION.
 * It then binds the tree to WorkspaceSettings. Any missing file, unreadable content, missing
 * migrator or binding error yields builder defaults instead of an exception. save serialises with
 * the same mapper and overwrites the file, and exists lets callers tell a first run apart.
 */
package de.fenbetia.desktopclient.configuration;

import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.desktopclient.core.util.ObjectMapperProvider;
import de.fenbetia.desktopclient.model.configuration.WorkspaceSettings;

import jakarta.inject.Singleton;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Central store for {@code workspace.json}: loads the workspace settings
 * (migrating older schema versions) and writes them back.
 */
@Singleton
public class WorkspaceSettingsStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkspaceSettingsStore.class);

    static final String WORKSPACE_FILE_NAME = "workspace.json";
    /** Current schema version of {@code workspace.json}. */
    public static final int CURRENT_VERSION = 2;

    /**
     * One mapper instance serves parsing, migration and writing, so load and save use the same
     * settings.
     */
    private final ObjectMapper objectMapper = ObjectMapperProvider.get();
    private final FileUtils fileUtils;
    private final List<WorkspaceMigrator> migrators;

    /** Injection constructor, using the default {@link FileUtils}. */
    public WorkspaceSettingsStore(List<WorkspaceMigrator> migrators) {
        // Used by dependency injection, which passes in every registered WorkspaceMigrator.
        this(new FileUtils(), migrators);
    }

    /** Redirects file access to an explicit {@link FileUtils} instance. */
    WorkspaceSettingsStore(FileUtils fileUtils, List<WorkspaceMigrator> migrators) {
        this.fileUtils = fileUtils;
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list have
        // no effect here; it rejects a null list or null elements.
        this.migrators = List.copyOf(migrators);
    }

    /**
     * Reads the settings, running registered migrators for older
     * schema versions. Never returns {@code null}: a missing file or a
     * corrupted {@code workspace.json} yields defaults.
     */
    public WorkspaceSettings load() {
        Path path = resolvePath();
        // Defaults are returned without creating the file, so exists stays false until save is
        // first called.
        if (!Files.exists(path)) {
            LOGGER.debug("{} does not exist, using defaults", path);
            return WorkspaceSettings.builder().build();
        }
        try {
            JsonNode data = objectMapper.readTree(Files.readString(path));
            JsonNode migrated = applyMigrations(data);
            return objectMapper.treeToValue(migrated, WorkspaceSettings.class);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not read {}, using defaults", path, e);
            return WorkspaceSettings.builder().build();
        }
    }

    /** Runs all migrations from the file's schema version up to {@link #CURRENT_VERSION}. */
    private JsonNode applyMigrations(JsonNode data) {
        // A missing version field reads as 1, so a file written before versioning is migrated from
        // the first schema.
        int version = data.path("version").asInt(1);
        JsonNode current = data;
        // Example: a file at version 1 with CURRENT_VERSION 2 runs exactly one migrator
        // (fromVersion 1) and leaves the loop at 2. A file at version 2 or higher skips the loop
        // and is bound unchanged.
        while (version < CURRENT_VERSION) {
            // The lambda below needs an effectively final copy, because version changes on every
            // pass.
            final int fromVersion = version;
            // If several migrators share a fromVersion, only the first in list order is used.
            WorkspaceMigrator migrator = migrators.stream()
                    .filter(m -> m.fromVersion() == fromVersion)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException(
                            "No workspace migrator for version " + fromVersion));
            // Each step takes the previous step's output. The loop counter advances by one
            // whatever the migrator writes into the tree's version field.
            current = migrator.migrate(current, objectMapper);
            version++;
            LOGGER.info("Migrated workspace.json v{} -> v{}", fromVersion, version);
        }
        return current;
    }

    /** Writes the given settings to {@code workspace.json}, creating its directory if needed. */
    public void save(WorkspaceSettings settings) throws IOException {
        Path path = resolvePath();
        // This does nothing when the directory already exists, and it creates missing parent
        // directories as well.
        Files.createDirectories(path.getParent());
        String json = objectMapper.writeValueAsString(settings);
        // This replaces any existing file. Unlike load, an I/O failure here reaches the caller.
        Files.writeString(path, json);
        LOGGER.debug("Wrote implicit settings to {}", path);
    }

    /** Whether a workspace.json already exists (i.e. this is not a first run). */
    public boolean exists() {
        // Only presence is checked, so a corrupt file still counts as existing even though load
        // returns defaults for it.
        return Files.exists(resolvePath());
    }

    /**
     * The path is recomputed on every call, so each call asks fileUtils for the directory again.
     */
    Path resolvePath() {
        return fileUtils.getFlowConfigurationDirectory().resolve(WORKSPACE_FILE_NAME);
    }
}
