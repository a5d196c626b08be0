/*
 * One step of the workspace.json schema migration: it names the version it starts from and turns a
 * document of that version into one of the next version. WorkspaceSettingsStore chains the steps.
 */
package de.fenbetia.desktopclient.configuration;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

public interface WorkspaceMigrator {

    /** The schema version this step reads; its result has version fromVersion() + 1. */
    int fromVersion();

    JsonNode migrate(JsonNode data, ObjectMapper objectMapper);
}
