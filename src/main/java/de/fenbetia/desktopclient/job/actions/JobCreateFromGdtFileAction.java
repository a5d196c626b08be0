/*
 * Bundles the three inputs for creating a job from a GDT file: the GdtIntegration, the patient
 * data and the job type. Unlike most actions in this package, it keeps them private behind getters
 * and setters. It can be filled either after the no-argument constructor or through the full one.
 */
package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.desktopclient.core.integration.gdt.GdtIntegration;
import de.fenbetia.desktopclient.model.job.JobType;
import de.fenbetia.desktopclient.model.patient.PatientData;
import de.fenbetia.rx.models.SharedAction;

/**
 * A action to create a new job from gdt file.
 *
 */
public class JobCreateFromGdtFileAction extends SharedAction {

    /**
     * GdtIntegration supplied with the request; null until set.
     */
    private GdtIntegration gdt;

    private PatientData patientData;

    private JobType jobType;

    public JobCreateFromGdtFileAction() {
    }

    /**
     * Stores the three references as given, without null checks or copies.
     */
    public JobCreateFromGdtFileAction(GdtIntegration gdt, PatientData patientData, JobType jobType) {
        this.gdt = gdt;
        this.patientData = patientData;
        this.jobType = jobType;
    }

    public PatientData getPatientData() {
        return patientData;
    }

    public void setPatientData(PatientData patientData) {
        this.patientData = patientData;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public GdtIntegration getGdt() {
        return gdt;
    }

    public void setGdt(GdtIntegration gdt) {
        this.gdt = gdt;
    }
}
