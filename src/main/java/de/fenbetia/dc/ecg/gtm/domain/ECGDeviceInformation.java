/*
 * Holds the state reported for one ECG recorder, bound to ECGDeviceProfile through the generic
 * base class. It is a plain mutable bean: every getter returns its field and every setter
 * overwrites it, with no validation, copying or derived values. Many of its fields have the same
 * names as fields in ECGRecorder, but here some are boxed so that a value that was never set can
 * be told apart from zero.
 */
package de.fenbetia.dc.ecg.gtm.domain;

import de.fenbetia.dc.commons.api.AbstractDeviceInformation;

/**
 * The type argument fixes getProfile and setProfile to ECGDeviceProfile, so callers need no casts.
 */
public class ECGDeviceInformation extends AbstractDeviceInformation<ECGDeviceProfile> {

    private ECGDeviceProfile profile;
    private boolean recording = false;
    /**
     * Boxed and null until set, so null means no minutes are known, unlike a reported 0. Code that
     * unboxes this into an int throws NullPointerException while it is still null.
     */
    private Integer recordTimeInMinutes = null;
    private String deviceState;
    private String hardwareVersion;
    private String config;
    /**
     * Starts false, so an instance that is never filled in reads as having no pacemaker.
     */
    private boolean pacemaker = false;
    /**
     * Null until set. Unboxing it, for example in arithmetic or when comparing it with an int,
     * throws NullPointerException in that state.
     */
    private Integer batteryLevelPercentage;
    /**
     * These primitive counters start at 0, so a count of 0 cannot be told apart from a count that
     * was never set.
     */
    private int recordingDaysAtCurrentCharge;
    private int recordingDaysAtMaximumCharge;
    private boolean recordingDaysFromLookupTable;

    @Override
    public ECGDeviceProfile getProfile() {
        return profile;
    }

    @Override
    public void setProfile(ECGDeviceProfile profile) {
        this.profile = profile;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public Integer getRecordTimeInMinutes() {
        return recordTimeInMinutes;
    }

    public void setRecordTimeInMinutes(Integer recordTimeInMinutes) {
        this.recordTimeInMinutes = recordTimeInMinutes;
    }

    public String getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(String deviceState) {
        this.deviceState = deviceState;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public boolean isPacemaker() {
        return pacemaker;
    }

    public void setPacemaker(boolean pacemaker) {
        this.pacemaker = pacemaker;
    }

    public Integer getBatteryLevelPercentage() {
        return batteryLevelPercentage;
    }

    public void setBatteryLevelPercentage(Integer batteryLevelPercentage) {
        this.batteryLevelPercentage = batteryLevelPercentage;
    }

    public int getRecordingDaysAtCurrentCharge() {
        return recordingDaysAtCurrentCharge;
    }

    public void setRecordingDaysAtCurrentCharge(int recordingDaysAtCurrentCharge) {
        this.recordingDaysAtCurrentCharge = recordingDaysAtCurrentCharge;
    }

    public int getRecordingDaysAtMaximumCharge() {
        return recordingDaysAtMaximumCharge;
    }

    public void setRecordingDaysAtMaximumCharge(int recordingDaysAtMaximumCharge) {
        this.recordingDaysAtMaximumCharge = recordingDaysAtMaximumCharge;
    }

    public boolean isRecordingDaysFromLookupTable() {
        return recordingDaysFromLookupTable;
    }

    public void setRecordingDaysFromLookupTable(boolean recordingDaysFromLookupTable) {
        this.recordingDaysFromLookupTable = recordingDaysFromLookupTable;
    }
}
