/*
 * One deposit file: the object's metadata, the audit record of the write and the object's data.
 */
package de.fenbetia.depositbox;

import java.time.Instant;

import tools.jackson.databind.JsonNode;

public record DepositItem(DepositObjectData object, DepositAuditData audit, JsonNode data) {

    public record DepositObjectData(String objectId, Integer version, String typeName, Integer modelVersion, String checksum) {
    }

    public record DepositAuditData(String ownerId, String user, String reason, Instant timestamp) {
    }
}
