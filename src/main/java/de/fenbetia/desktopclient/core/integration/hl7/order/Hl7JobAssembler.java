/*
 * Turns a received HL7 order into a new Job without any I/O. The service code and text are first
 * resolved to a job type through the HL7 settings; then a base job is built with a fresh id, the
 * installation as creator and responsible installation, the HL7 integration and patient data
 * mapped from the order. Only ECG jobs get an exam settings instance added afterwards.
 */
package de.fenbetia.desktopclient.core.integration.hl7.order;

import de.fenbetia.desktopclient.core.integration.hl7.Hl7Integration;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Settings;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobSource;
import de.fenbetia.desktopclient.model.job.JobType;
import de.fenbetia.desktopclient.model.job.exam.EcgExamSettings;
import de.fenbetia.desktopclient.model.patient.MasterData;
import de.fenbetia.desktopclient.model.patient.PatientData;
import de.fenbetia.desktopclient.model.patient.Sex;
import de.fenbetia.desktopclient.model.patient.VitalParameter;

import io.avaje.inject.Component;

import java.util.UUID;

/**
 * Assembles a {@link Job} from an HL7 order, its HL7 integration, the HL7 settings and the
 * installation id. Pure mapping without I/O.
 */
@Component
public class Hl7JobAssembler {

    public Job assemble(final Hl7Order order, final Hl7Integration hl7Integration, final Hl7Settings settings, final String installationId) {

        // Fails with an IllegalStateException when the settings cannot map the code and text, so
        // no job is created for an unmapped service.
        final JobType jobType = settings.resolveJobType(order.serviceCode(), order.serviceText())
                .orElseThrow(() -> new IllegalStateException("HL7 service code '" + order.serviceCode() + "' / '" + order.serviceText() + "' does not resolve to a FLOW modality"));

        // The id is a new random UUID on every call, so assembling the same order twice yields two
        // distinct jobs.
        final Job baseJob = Job.builder()
                .id(UUID.randomUUID().toString())
                .createdBy(installationId)
                .responsibleInstallationId(installationId)
                .jobSource(JobSource.HL7)
                .integration(hl7Integration)
                .patientData(toPatientData(order))
                .scheduledFor(order.scheduledDateTime())
                .build();

        // An ECG job starts with an empty, type-correct settings instance
        return jobType == JobType.ECG
                ? baseJob.with(j -> j.examSettings(EcgExamSettings.builder().build()))
                : baseJob;
    }

    /**
     * A missing patient id becomes an empty string; names and date of birth are passed through and
     * may be null.
     */
    private static PatientData toPatientData(final Hl7Order order) {
        return PatientData.builder()
                .patientIdentifier(order.patientId() != null ? order.patientId() : "")
                .masterData(MasterData.builder()
                        .firstname(order.firstName())
                        .lastname(order.lastName())
                        .build())
                .vitalParameter(VitalParameter.builder()
                        .dateOfBirth(order.dateOfBirth())
                        .sex(toSex(order.gender()))
                        .build())
                .build();
    }

    /**
     * Matches case-insensitively, so "m" gives MALE. Null and any other code, for example "U",
     * give UNDEFINED, since equalsIgnoreCase is false for null.
     */
    private static Sex toSex(final String hl7AdministrativeSex) {
        if ("M".equalsIgnoreCase(hl7AdministrativeSex)) {
            return Sex.MALE;
        }
        if ("F".equalsIgnoreCase(hl7AdministrativeSex)) {
            return Sex.FEMALE;
        }
        return Sex.UNDEFINED;
    }
}
