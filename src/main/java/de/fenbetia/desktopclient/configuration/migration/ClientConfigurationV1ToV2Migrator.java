/*
 * Registers a migration step for ClientConfiguration documents at stored version 1. It hands the
 * JSON back as it is, so the chain can move past version 1 without changing any data.
 */
package de.fenbetia.desktopclient.configuration.migration;

import de.fenbetia.depositbox.DepositMigrator;
import de.fenbetia.depositbox.DepositableObject;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;

import io.avaje.inject.Component;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * No-op migration of ClientConfiguration from V1 to V2: the data is returned unchanged.
 */
@Component
public class ClientConfigurationV1ToV2Migrator implements DepositMigrator {

    @Override
    public Class<? extends DepositableObject> getEntityType() {
        return ClientConfiguration.class;
    }

    @Override
    public int fromVersion() {
        return 1;
    }

    @Override
    public JsonNode migrate(JsonNode data, ObjectMapper objectMapper) {
        // Returns the very same node instance, not a copy.
        return data;
    }
}
