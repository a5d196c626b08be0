/*
 * Maps ECG exam settings to and from the ECG recorder's job configuration and device information.
 * fromDC recovers the recording duration by searching the device's config text for an hour count.
 * toDC is declared only through mapping annotations that take the job id, date of birth, sex,
 * recording hours and pacemaker flag. The two named default methods convert date of birth and
 * recording time for it.
 */
package de.fenbetia.desktopclient.model.job;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.dc.ecg.gtm.domain.ECGDeviceInformation;
import de.fenbetia.dc.ecg.gtm.domain.ECGJobConfiguration;
import de.fenbetia.desktopclient.model.job.exam.EcgExamSettings;
import de.fenbetia.desktopclient.model.job.exam.ExamPhase;
import de.fenbetia.desktopclient.model.patient.PatientDataMapper;

import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;

@Mapper(uses = PatientDataMapper.class)
public interface EcgExamSettingsMapper extends ExamSettingsMapper<EcgExamSettings, ECGJobConfiguration, ECGDeviceInformation> {

    /**
     * Matches a run of digits followed by h; group 1 holds the digits.
     */
    Pattern HOURS_PATTERN = Pattern.compile("(\\d+)h");

    @Override
    default Class<EcgExamSettings> getSupportedExamSettingsType() {
        return EcgExamSettings.class;
    }

    @Override
    default JobType getSupportedJobType() {
        return JobType.ECG;
    }

    @Override
    default EcgExamSettings fromDC(ECGDeviceInformation deviceInformation) {
        Duration recordingDuration = null;
        var config = deviceInformation.getConfig();
        if (config != null) {
            // find takes the first match anywhere in the text, so a config containing 24h gives 24
            // hours. With no match or no config, the phase duration stays null.
            Matcher hoursMatcher = HOURS_PATTERN.matcher(config);
            if (hoursMatcher.find()) {
                recordingDuration = Duration.ofHours(Long.parseLong(hoursMatcher.group(1)));
            }
        }
        return EcgExamSettings.builder()
                              .pacemaker(deviceInformation.isPacemaker())
                              .phases(ImmutableList.of(ExamPhase.builder()
                                                                .duration(recordingDuration)
                                                                .build()))
                              .build();
    }

    @Override
    @Mappings({
        @Mapping(source = "job.id", target = "identifier"),
        @Mapping(source = "job", target = "dateOfBirth", qualifiedByName = "mapDateOfBirth"),
        @Mapping(source = "examSettings", target = "recordingTimeInHours", qualifiedByName = "mapRecordingTime"),
        @Mapping(source = "job.patientData.vitalParameter.sex", target = "sex", qualifiedByName = "sexToDC"),
        @Mapping(source = "examSettings.pacemaker", target = "pacemaker")
    })
    ECGJobConfiguration toDC(Job job, EcgExamSettings examSettings);

    @Named("mapDateOfBirth")
    default String mapDateOfBirth(Job job) {
        // A missing link anywhere in job, patient data, vital parameter or date of birth yields
        // null instead of a date string.
        if (job.getPatientData() == null || job.getPatientData().getVitalParameter() == null
                || job.getPatientData().getVitalParameter().getDateOfBirth() == null) {
            return null;
        }
        // ISO_LOCAL_DATE writes year, month and day separated by hyphens.
        return job.getPatientData().getVitalParameter().getDateOfBirth().format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    @Named("mapRecordingTime")
    default int mapRecordingTime(EcgExamSettings examSettings) {
        // Missing settings, no phases, or a first phase without duration all yield 0 hours.
        if (examSettings == null || examSettings.getPhases() == null || examSettings.getPhases().isEmpty()
                || examSettings.getPhases().getFirst().getDuration() == null) {
            return 0;
        }
        // Only the first phase counts. toHours truncates, so 90 minutes gives 1, and toIntExact
        // throws ArithmeticException if the hours exceed the int range.
        return Math.toIntExact(examSettings.getPhases().getFirst().getDuration().toHours());
    }
}
