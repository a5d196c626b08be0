/*
 * Implements the ECG mapper's toDC as the annotations describe, with a null check on each source.
 * Date of birth and recording time are delegated to the interface's default methods, and sex
 * conversion to a PatientDataMapper.
 */
package de.fenbetia.desktopclient.model.job;

import de.fenbetia.dc.ecg.gtm.domain.ECGJobConfiguration;
import de.fenbetia.desktopclient.model.job.exam.EcgExamSettings;
import de.fenbetia.desktopclient.model.patient.PatientData;
import de.fenbetia.desktopclient.model.patient.PatientDataMapper;
import de.fenbetia.desktopclient.model.patient.Sex;
import de.fenbetia.desktopclient.model.patient.VitalParameter;

import org.mapstruct.factory.Mappers;

public class EcgExamSettingsMapperImpl implements EcgExamSettingsMapper {

    /**
     * Sex conversion goes through this instance, obtained from MapStruct's factory.
     */
    private final PatientDataMapper patientDataMapper = Mappers.getMapper(PatientDataMapper.class);

    @Override
    public ECGJobConfiguration toDC(Job job, EcgExamSettings examSettings) {
        // Returns null only when both sources are null. Otherwise each present source fills its
        // own fields, and the other source's fields stay unset.
        if (job == null && examSettings == null) {
            return null;
        }

        ECGJobConfiguration eCGJobConfiguration = new ECGJobConfiguration();

        if (job != null) {
            eCGJobConfiguration.setIdentifier(job.getId());
            eCGJobConfiguration.setDateOfBirth(mapDateOfBirth(job));
            eCGJobConfiguration.setSex(patientDataMapper.sexToDC(jobPatientDataVitalParameterSex(job)));
        }
        if (examSettings != null) {
            eCGJobConfiguration.setRecordingTimeInHours(mapRecordingTime(examSettings));
            eCGJobConfiguration.setPacemaker(examSettings.isPacemaker());
        }

        return eCGJobConfiguration;
    }

    /**
     * Walks from job to patient data to vital parameter and returns null at the first missing link
     * instead of throwing NullPointerException.
     */
    private Sex jobPatientDataVitalParameterSex(Job job) {
        PatientData patientData = job.getPatientData();
        if (patientData == null) {
            return null;
        }
        VitalParameter vitalParameter = patientData.getVitalParameter();
        if (vitalParameter == null) {
            return null;
        }
        return vitalParameter.getSex();
    }

}
