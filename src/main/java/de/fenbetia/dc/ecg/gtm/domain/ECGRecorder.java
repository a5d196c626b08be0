/*
 * Carries the status of a recorder as read from JSON, with PascalCase keys that @JsonProperty
 * binds to the fields. Every field is a String, a primitive or a LocalDateTime, and this fits the
 * class implementing Serializable. The class holds no logic, and its accessors read or write the
 * fields unchanged.
 */
package de.fenbetia.dc.ecg.gtm.domain;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.LocalDateTime;

public class ECGRecorder implements Serializable {

    @JsonProperty("SerialNumber")
    private String serialNumber;

    /**
     * The field name starts with a capital letter, but the JSON key comes from the annotation. The
     * accessors are getDeviceId and setDeviceId.
     */
    @JsonProperty("DeviceId")
    private String DeviceId;

    @JsonProperty("DeviceType")
    private String deviceType;

    @JsonProperty("HardwareVersion")
    private String hardwareVersion;

    @JsonProperty("FirmwareVersion")
    private String firmwareVersion;

    /**
     * The text must match "yyyy-MM-dd HH:mm:ss" exactly, with a space between date and time and no
     * zone, offset or fractional seconds. LocalDateTime itself carries no zone, and Jackson can
     * bind it only when its Java time support is registered on the mapper.
     */
    @JsonProperty("RecorderTime")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime recorderTime;

    @JsonProperty("Config")
    private String config;

    /**
     * The primitive fields below default to 0 or false when their key is absent, so a missing
     * value reads the same as a reported 0 or false.
     */
    @JsonProperty("NumberOfEcg")
    private int numberOfEcg;

    /**
     * The accessors for this field are isRecording and setRecording, and the JSON key is fixed by
     * the annotation.
     */
    @JsonProperty("IsRecording")
    private boolean isRecording;

    @JsonProperty("RecordTimeInMinutes")
    private int recordTimeInMinutes;

    /**
     * Stored as the raw int from the JSON, with no check that it lies between 0 and 100.
     */
    @JsonProperty("BatteryValueInPercentage")
    private int batteryValueInPercentage;

    @JsonProperty("RecorderState")
    private String recorderState;

    /**
     * Kept as opaque text. This class neither reads nor generates it.
     */
    @JsonProperty("ReferenceToken")
    private String referenceToken;

    @JsonProperty("Pacemaker")
    private boolean pacemaker;
    
    @JsonProperty("RecordingDaysAtCurrentCharge")
    private int recordingDaysAtCurrentCharge;
    
    @JsonProperty("RecordingDaysAtMaximumCharge")
    private int recordingDaysAtMaximumCharge;
    
    /**
     * Only a flag. Nothing here uses it to pick where the two day counts above come from.
     */
    @JsonProperty("RecordingDaysFromLookupTable")
    private boolean recordingDaysFromLookupTable;
    

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public LocalDateTime getRecorderTime() {
        return recorderTime;
    }

    public void setRecorderTime(LocalDateTime recorderTime) {
        this.recorderTime = recorderTime;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public int getNumberOfEcg() {
        return numberOfEcg;
    }

    public void setNumberOfEcg(int numberOfEcg) {
        this.numberOfEcg = numberOfEcg;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean recording) {
        isRecording = recording;
    }

    public int getRecordTimeInMinutes() {
        return recordTimeInMinutes;
    }

    public void setRecordTimeInMinutes(int recordTimeInMinutes) {
        this.recordTimeInMinutes = recordTimeInMinutes;
    }

    public String getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(String deviceId) {
        DeviceId = deviceId;
    }

    public int getBatteryValueInPercentage() {
        return batteryValueInPercentage;
    }

    public void setBatteryValueInPercentage(int batteryValueInPercentage) {
        this.batteryValueInPercentage = batteryValueInPercentage;
    }

    public String getRecorderState() {
        return recorderState;
    }

    public void setRecorderState(String recorderState) {
        this.recorderState = recorderState;
    }

    public String getReferenceToken() {
        return referenceToken;
    }

    public void setReferenceToken(String referenceToken) {
        this.referenceToken = referenceToken;
    }

    /**
     * Returns the primitive field, so the result is false whenever the key was missing.
     */
    public boolean getPacemaker() {
        return pacemaker;
    }

    public void setPacemaker(boolean pacemaker) {
        this.pacemaker = pacemaker;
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
