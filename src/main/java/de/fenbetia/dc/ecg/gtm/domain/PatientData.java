/*
 * Holds patient details exchanged as JSON, with each key fixed by @JsonProperty. It is a plain
 * bean with no validation: the date of birth stays a string next to its pattern, and sex and
 * pacemaker are raw ints.
 */
package de.fenbetia.dc.ecg.gtm.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PatientData {

    @JsonProperty("PatientIdentifier")
    private String patientIdentifier;

    @JsonProperty("FirstName")
    private String firstName;
    @JsonProperty("LastName")
    private String lastName;
    /**
     * Raw int code that defaults to 0 when absent. This class assigns no meaning to the values.
     */
    @JsonProperty("Sex")
    private int sex;

    /**
     * Defaults to "yyyy-MM-dd" and travels with dateOfBirth so that a reader knows how to parse
     * it. Nothing here parses or checks that the two agree.
     */
    @JsonProperty("DateOfBirthFormat")
    private String dateOfBirthFormat = "yyyy-MM-dd";

    @JsonProperty("DateOfBirth")
    private String dateOfBirth;

    /**
     * An int that defaults to 0, under the key "PaceMaker". This differs from the "Pacemaker" key
     * and the Boolean or boolean types used in ECGJobConfiguration and ECGRecorder. Jackson
     * matches keys case-sensitively by default, so moving the value between these classes requires
     * explicit conversion.
     */
    @JsonProperty("PaceMaker")
    private int paceMaker = 0;

    /**
     * Free text, stored unchanged.
     */
    @JsonProperty("Indication")
    private String indication;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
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

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public int getPaceMaker() {
        return paceMaker;
    }

    public void setPaceMaker(int paceMaker) {
        this.paceMaker = paceMaker;
    }

    public String getIndication() {
        return indication;
    }

    public void setIndication(String indication) {
        this.indication = indication;
    }

    public String getPatientIdentifier() {
        return patientIdentifier;
    }

    public void setPatientIdentifier(String patientIdentifier) {
        this.patientIdentifier = patientIdentifier;
    }
}
