/*
 * Holds the JSON result of a firmware update, adding the firmware version strings from before and
 * after to the fields of OperationResult. Both strings are stored as received.
 */
package de.fenbetia.dc.ecg.gtm.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FwUpdateResult extends OperationResult {

    @JsonProperty("OldFirmware")
    private String oldFirmware;

    @JsonProperty("NewFirmware")
    private String newFirmware;

    public String getOldFirmware() {
        return oldFirmware;
    }

    public void setOldFirmware(String oldFirmware) {
        this.oldFirmware = oldFirmware;
    }

    public String getNewFirmware() {
        return newFirmware;
    }

    public void setNewFirmware(String newFirmware) {
        this.newFirmware = newFirmware;
    }
}
