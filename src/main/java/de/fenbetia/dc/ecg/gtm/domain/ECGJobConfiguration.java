/*
 * Holds the settings for an ECG recording job, bound from JSON keys through @JsonProperty on top
 * of the fields that DeviceJobConfiguration provides. The date of birth stays as text together
 * with its own pattern, and nothing here parses it.
 */
package de.fenbetia.dc.ecg.gtm.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.fenbetia.dc.commons.api.domain.DeviceJobConfiguration;

public class ECGJobConfiguration extends DeviceJobConfiguration {

    /**
     * Primitive int, so the value is 0 when the key is missing from the JSON.
     */
    @JsonProperty("RecordingTimeInHours")
    private int recordingTimeInHours;

    /**
     * Defaults to "yyyy-MM-dd" when the JSON has no DateOfBirthFormat key. A JSON value for that
     * key replaces the default.
     */
    @JsonProperty("DateOfBirthFormat")
    private String dateOfBirthFormat = "yyyy-MM-dd";
    @JsonProperty("DateOfBirth")
    private String dateOfBirth;
    @JsonProperty("Sex")
    private int sex;
	
    /**
     * Boxed Boolean, so it has three states: true, false and null when the key is absent.
     */
    @JsonProperty("Pacemaker")
    private Boolean pacemaker;

    public int getRecordingTimeInHours() {
        return recordingTimeInHours;
    }

    public void setRecordingTimeInHours(int recordingTimeInHours) {
        this.recordingTimeInHours = recordingTimeInHours;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getDateOfBirthFormat() {
        return dateOfBirthFormat;
    }

    public void setDateOfBirthFormat(String dateOfBirthFormat) {
        this.dateOfBirthFormat = dateOfBirthFormat;
    }

    public Boolean getPacemaker() {
        return pacemaker;
    }

    public void setPacemaker(Boolean pacemaker) {
        this.pacemaker = pacemaker;
    }
}
