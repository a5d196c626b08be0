/*
 * Checked exception a DepositMigrator throws to stop a migration; it carries the version the step
 * started from and the JSON it received.
 */
package de.fenbetia.depositbox;

import tools.jackson.databind.JsonNode;

/**
 * Thrown when a data migration fails. The original data and failed version
 * are preserved.
 */
public class MigrationFailedException extends Exception {
    /**
     * Because the field is transient, the JSON tree is left out when the exception is serialized,
     * so it is null after deserialization.
     */
    private final transient JsonNode originalData;
    private final int fromVersion;

    public MigrationFailedException(final String message, final int fromVersion, final JsonNode originalData) {
        super(message);
        this.fromVersion = fromVersion;
        this.originalData = originalData;
    }

    public MigrationFailedException(final String message, final int fromVersion, final JsonNode originalData, final Throwable cause) {
        super(message, cause);
        this.fromVersion = fromVersion;
        this.originalData = originalData;
    }

    public int getFromVersion() {
        return fromVersion;
    }

    public JsonNode getOriginalData() {
        return originalData;
    }
}
