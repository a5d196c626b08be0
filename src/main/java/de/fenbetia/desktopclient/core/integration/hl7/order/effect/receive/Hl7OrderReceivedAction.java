/*
 * A mutable shared action that handle dispatches once the job from an accepted order has been
 * persisted; a JobCreateSuccessAction for the same job follows it immediately. Its values come
 * from two places: the integration data and job type from the validation in handle, and the
 * patient data and scheduled date read back from the assembled job.
 */
package de.fenbetia.desktopclient.core.integration.hl7.order.effect.receive;

import de.fenbetia.desktopclient.core.integration.hl7.Hl7Integration;
import de.fenbetia.desktopclient.model.job.JobType;
import de.fenbetia.desktopclient.model.patient.PatientData;
import de.fenbetia.rx.models.SharedAction;

import java.time.Instant;

/**
 * A received HL7 order has been turned into a job.
 *
 * <p>The action carries the HL7 integration data of the order, the patient
 * data, the resolved FLOW modality and the scheduled date of the job.</p>
 */
public class Hl7OrderReceivedAction extends SharedAction {

    private Hl7Integration hl7Integration;
    private PatientData patientData;
    /**
     * Modality resolved by the HL7 settings from the order's service code and text, not read from
     * the job.
     */
    private JobType jobType;
    /** Scheduled date of the created job. */
    private Instant scheduledFor;

    /**
     * Leaves all fields null until the setters fill them.
     */
    public Hl7OrderReceivedAction() {
    }

    public Hl7OrderReceivedAction(final Hl7Integration hl7Integration,
                                  final PatientData patientData,
                                  final JobType jobType,
                                  final Instant scheduledFor) {
        this.hl7Integration = hl7Integration;
        this.patientData = patientData;
        this.jobType = jobType;
        this.scheduledFor = scheduledFor;
    }

    public Hl7Integration getHl7Integration() {
        return hl7Integration;
    }

    public void setHl7Integration(final Hl7Integration hl7Integration) {
        this.hl7Integration = hl7Integration;
    }

    public PatientData getPatientData() {
        return patientData;
    }

    public void setPatientData(final PatientData patientData) {
        this.patientData = patientData;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(final JobType jobType) {
        this.jobType = jobType;
    }

    public Instant getScheduledFor() {
        return scheduledFor;
    }

    public void setScheduledFor(final Instant scheduledFor) {
        this.scheduledFor = scheduledFor;
    }
}
