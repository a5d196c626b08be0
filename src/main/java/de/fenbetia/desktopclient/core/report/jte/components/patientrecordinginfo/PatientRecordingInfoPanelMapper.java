/*
 * Builds the patient and recording info panel for a report from a job's patient master data, vital
 * parameters, device and blood pressure events. toReport first derives the recording start and
 * duration from the timestamp-sorted BP events. It then fills each row with a label passed through
 * $ and a formatted value, using the private helpers for full name, age and device name. Text
 * values go to Footer.valueOrAlternative with a dash as the alternative; age returns its own dash.
 */
package de.fenbetia.desktopclient.core.report.jte.components.patientrecordinginfo;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.type.DeviceType;
import de.fenbetia.desktopclient.core.device.type.DeviceTypeName;
import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;
import de.fenbetia.desktopclient.core.recording.event.bp.BPMeasurementEvent;
import de.fenbetia.desktopclient.core.report.jte.components.footer.Footer;
import de.fenbetia.desktopclient.core.report.jte.components.measurementtable.FlatRecordingEventMapper;
import de.fenbetia.desktopclient.core.report.jte.support.JteText;
import de.fenbetia.desktopclient.core.report.jte.support.SexPipe;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.patient.MasterData;
import de.fenbetia.desktopclient.model.patient.PatientData;
import de.fenbetia.desktopclient.model.patient.VitalParameter;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.mapstruct.Mapper;

import static de.fenbetia.desktopclient.core.util.I18n.$;

@Mapper
public interface PatientRecordingInfoPanelMapper {

    default PatientRecordingInfoPanel toReport(Job job) {

        // The job, its patient data, master data and vital parameters are dereferenced without
        // checks, so each must be non-null or a NullPointerException follows.
        PatientData patient = job.getPatientData();
        MasterData master = patient.getMasterData();
        VitalParameter vital = patient.getVitalParameter();
        // Both stay null when the recording holds no BP events, and age then returns a dash.
        LocalDateTime start = null;
        Duration duration = null;

        // Takes every BP measurement event, valid or not, whereas ProfilePanelMapper keeps only
        // valid ones.
        List<BPMeasurementEvent> sortedEvents = job.getRecording().getEvents().stream()
                .filter(e -> e instanceof BPMeasurementEvent)
                .map(e -> (BPMeasurementEvent) e)
                .sorted(Comparator.comparing(RecordingEvent::getTimestamp))
                .toList();

        if (!sortedEvents.isEmpty()) {
            start = sortedEvents.getFirst().getTimestamp();
            // Duration spans the first to the last measurement: first at 08:00 and last at 07:30
            // the next day gives 23h30m.
            duration = Duration.between(start, sortedEvents.getLast().getTimestamp());
        }

        // Weight and height always get their unit suffix appended. The patient ID is abbreviated
        // to PATIENT_ID_MAX_LENGTH before it is handed to valueOrAlternative.
        return new PatientRecordingInfoPanel(
                new LabeledValue($("Last name"), Footer.valueOrAlternative(master.getLastname(), "-")),
                new LabeledValue($("First name"), Footer.valueOrAlternative(master.getFirstname(), "-")),
                new LabeledValue($("Full Name"), fullName(master)),
                new LabeledValue($("Patient ID"), Footer.valueOrAlternative(StringUtils.abbreviate(patient.getPatientIdentifier(), PatientRecordingInfoPanel.TRUNCATION_MARKER, PatientRecordingInfoPanel.PATIENT_ID_MAX_LENGTH), "-")),
                new LabeledValue($("Date of birth"), Footer.valueOrAlternative(FlatRecordingEventMapper.DateFormattingHelper.formatDate(vital.getDateOfBirth()), "-")),
                new LabeledValue($("Age"), age(vital.getDateOfBirth(), start)),
                new LabeledValue($("Gender"), JteText.of(new SexPipe().transform(vital.getSex()))),
                new LabeledValue($("Weight"), JteText.of(vital.getWeight()) + " " + $("kg")),
                new LabeledValue($("Height"), JteText.of(vital.getHeight()) + " " + $("cm")),
                new LabeledValue($("Device"), deviceName(job.getRecording().getDevice())),
                new LabeledValue($("Recording start"), JteText.of(FlatRecordingEventMapper.DateFormattingHelper.formatDate(start)) + ", " + JteText.of(FlatRecordingEventMapper.DateFormattingHelper.formatTime(start))),
                new LabeledValue($("Duration"), JteText.of(FlatRecordingEventMapper.DateFormattingHelper.formatDuration(duration)))
        );
    }

    private static String fullName(MasterData master) {
        // Only non-empty parts are kept, so a missing first name yields just the last name without
        // a leading space. Two empty parts give an empty string.
        String name = Stream.of(master.getFirstname(), master.getLastname())
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.joining(" "));
        return Footer.valueOrAlternative(name, "-");
    }

    private static String age(LocalDate dateOfBirth, LocalDateTime start) {
        if (dateOfBirth == null || start == null)
            return "-";
        // Counts completed years up to the recording start date: born 1980-06-15 with a start on
        // 2024-06-14 gives 43.
        return String.valueOf(Period.between(dateOfBirth, start.toLocalDate()).getYears());
    }

    private static String deviceName(Device device) {
        // A null device, type or name empties the Optional at that step, so any gap yields an
        // empty string. MOB gets a fixed display text instead of its label.
        return Optional.ofNullable(device)
                .map(Device::getDeviceType)
                .map(DeviceType::getName)
                .map(name -> name == DeviceTypeName.MOB ? "Mobil-O-Graph®" : name.getLabel())
                .orElse("");
    }
}
