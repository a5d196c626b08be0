/*
 * Holds the labeled rows of a patient and recording info panel, plus the length limit and marker
 * used to shorten the patient ID.
 */
package de.fenbetia.desktopclient.core.report.jte.components.patientrecordinginfo;

import jakarta.persistence.Embeddable;

@Embeddable
public record PatientRecordingInfoPanel(LabeledValue lastName,
                                        LabeledValue firstName,
                                        LabeledValue fullName,
                                        LabeledValue patientId,
                                        LabeledValue dateOfBirth,
                                        LabeledValue age,
                                        LabeledValue gender,
                                        LabeledValue weight,
                                        LabeledValue height,
                                        LabeledValue device,
                                        LabeledValue recordingStart,
                                        LabeledValue duration) {
    /**
     * This is the maxWidth passed to StringUtils.abbreviate and it includes the marker. A
     * 40-character ID therefore shows its first 32 characters followed by the marker, while IDs of
     * 33 characters or fewer stay unchanged.
     */
    public static final int PATIENT_ID_MAX_LENGTH = 33;
    /**
     * This single-character marker is appended by abbreviate and counts toward the 33.
     */
    public static final String TRUNCATION_MARKER  = "\u2026";
}
