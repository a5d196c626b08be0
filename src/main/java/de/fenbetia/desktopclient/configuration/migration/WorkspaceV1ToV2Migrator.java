/*
 * Converts legacy string values in a version 1 workspace document to enum names, using one lookup
 * table each for job stage ids, sort columns and sort directions. migrate copies the document,
 * runs rewriteValues on the copy and stamps the version as 2. The ClientConfiguration V4 to V5
 * step also calls rewriteValues directly on a document that has no version field.
 */
package de.fenbetia.desktopclient.configuration.migration;

import de.fenbetia.desktopclient.configuration.WorkspaceMigrator;

import io.avaje.inject.Component;

import java.util.Map;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Rewrites the enum <em>values</em> inside a v1 {@code workspace.json}: legacy values of the table id,
 * sort column and sort direction (strings like {@code "job.state.create"} and {@code "dateofbirth"})
 * are replaced by the enum names (e.g. {@code "CREATE"}, {@code "DATE_OF_BIRTH"}). Unknown values stay unchanged.
 */
@Component
public class WorkspaceV1ToV2Migrator implements WorkspaceMigrator {

    private static final String FIELD_VERSION = "version";
    private static final String FIELD_ID = "id";
    private static final String FIELD_SORT_COLUMN = "sortColumn";
    private static final String FIELD_SORT_DIRECTION_ID = "sortDirectionId";

    /** Legacy job stage value -> enum name. */
    private static final Map<String, String> JOB_STAGE = Map.of(
            "job.state.create", "CREATE",
            "job.state.create.from.measurements", "CREATE_FROM_MEASUREMENTS",
            "job.state.ready.for.assignment", "READY_FOR_ASSIGNMENT",
            "job.state.device.prepared", "DEVICE_PREPARED",
            "job.state.result.processing", "RESULT_PROCEESSING",
            "job.state.waiting.for.report", "WAITING_FOR_REPORT",
            "job.state.ready.for.validation", "READY_FOR_VALIDATION",
            "job.state.completed", "COMPLETED"
    );

    /** Legacy sort column value -> enum name. */
    private static final Map<String, String> SORT_COLUMN = Map.of(
            "firstname", "FIRST_NAME",
            "lastname", "LAST_NAME",
            "dateofbirth", "DATE_OF_BIRTH",
            "duration", "DURATION",
            "scheduledFor", "SCHEDULED_FOR",
            "timeElapsedSinceSentToDevice", "TIME_ELAPSED_SINCE_SENT_TO_DEVICE",
            "performedOn", "PERFORMED_ON",
            "jobType", "JOB_TYPE",
            "patientIdentifier", "PATIENT_IDENTIFIER"
    );

    /** Legacy sort direction value -> enum name. */
    private static final Map<String, String> SORT_DIRECTION = Map.of(
            "asc", "ASC",
            "desc", "DESC",
            "", "NONE"
    );

    @Override
    public int fromVersion() {
        return 1;
    }

    @Override
    public JsonNode migrate(JsonNode data, ObjectMapper objectMapper) {
        // Casts to ObjectNode and edits a deep copy, so the caller's node is untouched.
        ObjectNode result = ((ObjectNode) data).deepCopy();
        rewriteValues(result);
        // Sets the version to fromVersion() + 1, that is 2, replacing the old value.
        result.put(FIELD_VERSION, fromVersion() + 1);
        return result;
    }

    /**
     * path() yields a missing node for an absent key, and iterating it yields nothing, so a
     * document without either section passes through unchanged. For example, an entry with id
     * "job.state.completed" and sortDirectionId "desc" ends with "COMPLETED" and "DESC".
     */
    static void rewriteValues(ObjectNode document) {
        for (JsonNode entry : document.path("sortConfiguration").path("tableSortConfigurations")) {
            remap(entry, FIELD_ID, JOB_STAGE);
            remap(entry, FIELD_SORT_COLUMN, SORT_COLUMN);
            remap(entry, FIELD_SORT_DIRECTION_ID, SORT_DIRECTION);
        }
        for (JsonNode entry : document.path("sectionExpansionConfiguration").path("jobListSectionConfigurations")) {
            remap(entry, FIELD_ID, JOB_STAGE);
        }
    }

    /**
     * Changes the field only when node is an object and the value is a string found in the table.
     * Otherwise nothing happens, including for names that are already migrated, such as "ASC", so
     * a second run changes nothing.
     */
    private static void remap(JsonNode node, String field, Map<String, String> mapping) {
        if (node instanceof ObjectNode obj) {
            JsonNode value = obj.get(field);
            if (value != null && value.isString()) {
                String migrated = mapping.get(value.asString());
                if (migrated != null) {
                    obj.put(field, migrated);
                }
            }
        }
    }
}
