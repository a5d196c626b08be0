/*
 * Migrates a persisted job's JSON from version 9 to 10 on a deep copy, so the input node is never
 * changed.
 */
package de.fenbetia.desktopclient.job.migration;

import de.fenbetia.depositbox.DepositMigrator;
import de.fenbetia.depositbox.DepositableObject;
import de.fenbetia.depositbox.MigrationFailedException;
import de.fenbetia.desktopclient.model.job.Job;

import io.avaje.inject.Component;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Adds an empty {@code findings} object to persisted jobs that do not carry one, so every job
 * carries the block. Fails with a {@link MigrationFailedException} when the node is no object
 * node.
 */
@Component
public class JobV9ToV10Migrator implements DepositMigrator {

  @Override
  public Class<? extends DepositableObject> getEntityType() {
    return Job.class;
  }

  @Override
  public int fromVersion() {
    return 9;
  }

  @Override
  public JsonNode migrate(JsonNode data, ObjectMapper objectMapper) throws MigrationFailedException {
    if (data instanceof ObjectNode job) {
      ObjectNode result = job.deepCopy();
      // An absent, JSON null or other non-object findings value is replaced by an empty object. An
      // existing object keeps its contents, so running the step twice gives the same result.
      if (!(result.get("findings") instanceof ObjectNode)) {
        result.putObject("findings");
      }
      return result;
    }
    throw new MigrationFailedException(
        "Expected ObjectNode, got " + data.getNodeType(), fromVersion(), data);
  }
}
