/*
 * Marks where a job came from; every source except MANUAL is external and maps to the integration
 * mode of the same name.
 */
package de.fenbetia.desktopclient.model.job;

import de.fenbetia.desktopclient.model.configuration.IntegrationMode;

public enum JobSource {
    MANUAL,
    GDT,
    HL7;

    public boolean isExternallySourced() {
        return this != MANUAL;
    }

    public IntegrationMode integrationMode() {
        return switch (this) {
            case MANUAL -> null;
            case GDT -> IntegrationMode.GDT;
            case HL7 -> IntegrationMode.HL7;
        };
    }
}
