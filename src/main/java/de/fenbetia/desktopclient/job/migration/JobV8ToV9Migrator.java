/*
 * Migrates a persisted job's JSON from version 8 to 9 by removing an integration record that holds
 * only a default GdtIntegration from jobs not sourced from GDT. migrate deep-copies the object
 * node and passes it to dropDefaultGdtRecord. That method runs a chain of early returns that keep
 * the record, and only when every check passes does it remove the integration field from the copy
 * and log an info line.
 */
package de.fenbetia.desktopclient.job.migration;

import de.fenbetia.depositbox.DepositMigrator;
import de.fenbetia.depositbox.DepositableObject;
import de.fenbetia.desktopclient.model.job.Job;

import io.avaje.inject.Component;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Drops a default {@code GdtIntegration} record from jobs whose {@code jobSource} is not GDT.
 *
 * <p>The record stays untouched when its {@code __type} discriminator is anything but
 * {@code GdtIntegration}, when the job is sourced from GDT, or when it carries a payload (one of
 * the two file references); the latter case is logged as a warning. Returns the node unchanged
 * when no integration record is present or when it is no object node.
 */
@Component
public class JobV8ToV9Migrator implements DepositMigrator {

  private static final Logger LOGGER = LoggerFactory.getLogger(JobV8ToV9Migrator.class);

  static final String FIELD = "integration";

  static final String SOURCE_FIELD = "jobSource";

  static final String TYPE_PROPERTY = "__type";

  static final String TYPE_GDT_INTEGRATION = "GdtIntegration";

  static final String SOURCE_GDT = "GDT";

  static final List<String> GDT_PAYLOAD = List.of("importFile", "exportFile");

  @Override
  public Class<? extends DepositableObject> getEntityType() {
    return Job.class;
  }

  @Override
  public int fromVersion() {
    return 8;
  }

  @Override
  public JsonNode migrate(JsonNode data, ObjectMapper objectMapper) {
    if (data instanceof ObjectNode source) {
      return dropDefaultGdtRecord(source.deepCopy());
    }
    // Non-object input is returned as given rather than rejected.
    return data;
  }

  private JsonNode dropDefaultGdtRecord(final ObjectNode job) {
    if (!(job.get(FIELD) instanceof ObjectNode record)) {
      return job;
    }
    // asString(null) yields null for a missing or non-text discriminator, so such records are
    // kept.
    if (!TYPE_GDT_INTEGRATION.equals(record.path(TYPE_PROPERTY).asString(null))) {
      return job;
    }
    // A missing jobSource yields null, which never equals GDT, so such jobs go on to the payload
    // check.
    if (SOURCE_GDT.equals(job.path(SOURCE_FIELD).asString(null))) {
      return job;
    }
    // A file reference counts as payload when it is present and not JSON null. For example,
    // importFile set and exportFile null gives [importFile], which is logged and keeps the record.
    var payload = GDT_PAYLOAD.stream()
        .filter(f -> record.has(f) && !record.get(f).isNull())
        .toList();
    if (!payload.isEmpty()) {
      LOGGER.warn("Job {} has source {} but its GdtIntegration carries {}; leaving the record as it is",
          job.path("id").asString(null), job.path(SOURCE_FIELD).asString(null), payload);
      return job;
    }
    // Reached only for a GdtIntegration with no payload on a job not sourced from GDT.
    job.remove(FIELD);
    LOGGER.info("Migrated Job v8 -> v9, dropped the default {} from a job with source {}", TYPE_GDT_INTEGRATION,
        job.path(SOURCE_FIELD).asString(null));
    return job;
  }
}
