/*
 * Creates the audit record written with every deposit file.
 */
package de.fenbetia.depositbox;

@FunctionalInterface
public interface DepositAuditor {
    DepositItem.DepositAuditData createAuditData(String reason, String ownerId);
}
