/*
 * Converts the boolean GDT switch of a version 6 ClientConfiguration into a root-level list of
 * active integrations. migrate works on a deep copy and keeps any list that is already there.
 * Otherwise it builds the list from gdtSettings.enabled. The flag is removed on both paths.
 */
package de.fenbetia.desktopclient.configuration.migration;

import de.fenbetia.depositbox.DepositMigrator;
import de.fenbetia.depositbox.DepositableObject;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;

import io.avaje.inject.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Migrates {@link ClientConfiguration} from V6 to V7.
 * <p>
 * The GDT toggle {@code gdtSettings.enabled} is replaced by the root-level {@code activeIntegrations}
 * array: an enabled GDT maps to {@code [GDT]}, a disabled or absent one to {@code []}, and
 * {@code gdtSettings.enabled} is removed.
 * </p>
 * <p>
 * An already present {@code activeIntegrations} field is left untouched; the stale
 * {@code gdtSettings.enabled} is still removed.
 * </p>
 */
@Component
public class ClientConfigurationV6ToV7Migrator implements DepositMigrator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientConfigurationV6ToV7Migrator.class);

    private static final String FIELD_GDT_SETTINGS = "gdtSettings";
    private static final String FIELD_ENABLED = "enabled";
    private static final String FIELD_ACTIVE_INTEGRATIONS = "activeIntegrations";
    private static final String INTEGRATION_GDT = "GDT";

    @Override
    public Class<? extends DepositableObject> getEntityType() {
        return ClientConfiguration.class;
    }

    @Override
    public int fromVersion() {
        return 6;
    }

    @Override
    public JsonNode migrate(JsonNode data, ObjectMapper objectMapper) {
        if (!(data instanceof ObjectNode source)) {
            return data;
        }
        ObjectNode root = source.deepCopy();

        JsonNode existing = root.get(FIELD_ACTIVE_INTEGRATIONS);
        // A JSON null counts as absent and is replaced below; any other existing value, including
        // an empty array, is kept.
        if (existing != null && !existing.isNull()) {
            // The flag is still removed on this path, so the stale switch does not remain next to
            // the kept list.
            if (root.get(FIELD_GDT_SETTINGS) instanceof ObjectNode staleSettings) {
                staleSettings.remove(FIELD_ENABLED);
            }
            LOGGER.debug("{} already set, keeping {}", FIELD_ACTIVE_INTEGRATIONS, existing);
            return root;
        }

        boolean gdtWasEnabled = false;
        if (root.get(FIELD_GDT_SETTINGS) instanceof ObjectNode gdtSettings) {
            JsonNode enabled = gdtSettings.get(FIELD_ENABLED);
            // Only a real boolean true counts: a string "true", a number or a missing flag all
            // give false and therefore an empty list.
            gdtWasEnabled = enabled != null && enabled.isBoolean() && enabled.booleanValue();
            gdtSettings.remove(FIELD_ENABLED);
        }

        // putArray sets the field to a new empty array, replacing a null that was there, and
        // returns it for filling. An enabled true ends as ["GDT"], and an enabled false as [].
        ArrayNode active = root.putArray(FIELD_ACTIVE_INTEGRATIONS);
        if (gdtWasEnabled) {
            active.add(INTEGRATION_GDT);
        }
        LOGGER.info("Migrated ClientConfiguration v6 -> v7, {}.{}={} -> {}={}",
                FIELD_GDT_SETTINGS, FIELD_ENABLED, gdtWasEnabled, FIELD_ACTIVE_INTEGRATIONS, active);
        return root;
    }
}
