/*
 * Holds the JSON answer on whether a firmware update can be applied, adding that flag, a critical
 * flag and two version strings to the fields of OperationResult. The versions are kept as text and
 * are not compared here.
 */
package de.fenbetia.dc.ecg.gtm.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FwUpdatePossibleResult extends OperationResult {

    /**
     * Primitive boolean, so a missing IsPossible key reads as not possible. The same applies to
     * critical.
     */
    @JsonProperty("IsPossible")
    private boolean isPossible;

    @JsonProperty("BundleVersion")
    private String bundleVersion;

    @JsonProperty("CurrentVersion")
    private String currentVersion;

    @JsonProperty("IsCritical")
    private boolean critical;

    public boolean isPossible() {
        return isPossible;
    }

    public void setPossible(boolean possible) {
        isPossible = possible;
    }

    public String getBundleVersion() {
        return bundleVersion;
    }

    public void setBundleVersion(String bundleVersion) {
        this.bundleVersion = bundleVersion;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }
}
