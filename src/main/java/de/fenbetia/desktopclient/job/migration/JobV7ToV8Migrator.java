/*
 * Migrates a persisted job's JSON from version 7 to 8, working on a deep copy of the object node.
 * migrate reads whether the top-level job references a report, then passes that one flag to two
 * steps that edit the nested hxhAiAnalysis object: the first maps or drops the stage, the second
 * clears the polled timestamp.
 */
package de.fenbetia.desktopclient.job.migration;

import de.fenbetia.depositbox.DepositMigrator;
import de.fenbetia.depositbox.DepositableObject;
import de.fenbetia.depositbox.MigrationFailedException;
import de.fenbetia.desktopclient.model.job.Job;

import io.avaje.inject.Component;

import java.util.Set;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Rewrites the HxH AI analysis stages removed in v8 on persisted jobs.
 *
 * <p>The upload stages {@code READY_TO_UPLOAD} and {@code UPLOADING_LOG_FILE} are dropped, leaving
 * the stage absent.
 *
 * <p>The report stages {@code DOWNLOADING_REPORT}, {@code REPORT_DOWNLOADED} and
 * {@code REPORT_DECORATED} become {@code COMPLETED} when the job already references a report blob,
 * and {@code WAITING_FOR_REPORT} otherwise.
 *
 * <p>Without a report, the polled {@code reportLastUpdated} timestamp is removed as well.
 */
@Component
public class JobV7ToV8Migrator implements DepositMigrator {

    static final String STAGE_WAITING_FOR_REPORT = "WAITING_FOR_REPORT";

    static final String STAGE_COMPLETED = "COMPLETED";

    static final Set<String> REMOVED_REPORT_STAGES = Set.of(
            "DOWNLOADING_REPORT", "REPORT_DOWNLOADED", "REPORT_DECORATED"
    );

    static final Set<String> REMOVED_UPLOAD_STAGES = Set.of(
            "READY_TO_UPLOAD", "UPLOADING_LOG_FILE"
    );

    @Override
    public Class<? extends DepositableObject> getEntityType() {
        return Job.class;
    }

    @Override
    public int fromVersion() {
        return 7;
    }

    @Override
    public JsonNode migrate(JsonNode data, ObjectMapper objectMapper) throws MigrationFailedException {
        // Only object nodes are migrated, and the deep copy leaves the caller's node unchanged.
        if (data instanceof ObjectNode job) {
            ObjectNode result = job.deepCopy();
            var analysis = result.get("hxhAiAnalysis");
            // A missing, JSON null or non-object hxhAiAnalysis is left alone, and the copy is
            // returned as it is.
            if (analysis instanceof ObjectNode hxhAiAnalysis) {
                // Computed once so both steps agree. For example, stage REPORT_DOWNLOADED with a
                // reportBlobFileReference object becomes COMPLETED and keeps reportLastUpdated.
                // Without the reference it becomes WAITING_FOR_REPORT and loses reportLastUpdated.
                boolean hasReport = hasReport(result);
                rewriteRemovedStage(hxhAiAnalysis, hasReport);
                forgetPolledTimestampWithoutReport(hxhAiAnalysis, hasReport);
            }
            return result;
        }
        // Any other node, such as an array or a text node, aborts the migration with its node type
        // and this migrator's source version.
        throw new MigrationFailedException(
                "Expected ObjectNode, got " + data.getNodeType(), fromVersion(), data);
    }

    private boolean hasReport(ObjectNode job) {
        var reportReference = job.get("reportBlobFileReference");
        // A present but JSON null reference counts as no report, the same as an absent field.
        return reportReference != null && !reportReference.isNull();
    }

    private void rewriteRemovedStage(ObjectNode hxhAiAnalysis, boolean hasReport) {
        var stage = hxhAiAnalysis.get("stage");
        // A stage that is absent or not text is left untouched, as is any stage in neither removed
        // set.
        if (stage == null || !stage.isString()) {
            return;
        }
        String value = stage.asString();
        if (REMOVED_REPORT_STAGES.contains(value)) {
            hxhAiAnalysis.put("stage", hasReport ? STAGE_COMPLETED : STAGE_WAITING_FOR_REPORT);
        } else if (REMOVED_UPLOAD_STAGES.contains(value)) {
            hxhAiAnalysis.remove("stage");
        }
    }

    private void forgetPolledTimestampWithoutReport(ObjectNode hxhAiAnalysis, boolean hasReport) {
        var reportInfo = hxhAiAnalysis.get("reportInfo");
        if (!hasReport && reportInfo instanceof ObjectNode info) {
            info.remove("reportLastUpdated");
        }
    }
}
