/*
 * Builds ABPM test jobs from the program's model and stores them through the program's job
 * repository. bp makes one blood pressure measurement. hourly lays out one event per hour, each
 * from a function of the hour index, and dayNight fills 24 hours with separate day and night
 * values on top of it. job wraps the events in a recording with a fixed patient and device, and
 * store persists finished jobs in a new deposit box. Tests build events first, wrap them with job,
 * and store them when the program must find them on start.
 */
package de.fenbetia.desktopclient.core.report;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.DeviceClass;
import de.fenbetia.desktopclient.core.device.type.DeviceType;
import de.fenbetia.desktopclient.core.device.type.DeviceTypeName;
import de.fenbetia.desktopclient.core.recording.Recording;
import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;
import de.fenbetia.desktopclient.core.recording.event.ReturnCodeProvider;
import de.fenbetia.desktopclient.core.recording.event.bp.BPMeasurementEvent;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobSource;
import de.fenbetia.desktopclient.model.job.JobStage;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;
import de.fenbetia.desktopclient.model.patient.MasterData;
import de.fenbetia.desktopclient.model.patient.PatientData;
import de.fenbetia.desktopclient.model.patient.Sex;
import de.fenbetia.desktopclient.model.patient.VitalParameter;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.IntFunction;

/**
 * ABPM jobs built from the program's own model for the report tests: a Mobil-O-Graph recording of
 * hourly measurements under the default exam settings (asleep 22:00 to 06:00).
 */
public final class AbpmJobs {

    /** The first measurement of every recording made here. */
    public static final LocalDateTime START = LocalDateTime.of(2024, 3, 4, 10, 0);

    private AbpmJobs() {
    }

    /**
     * Mean arterial pressure is (sys + 2 * dia) / 3 in integer division, so 140/90 gives 320 / 3 =
     * 106; the heart rate cycles from 60 to 79 with the index.
     */
    public static BPMeasurementEvent bp(int index, LocalDateTime time, int sys, int dia, boolean valid) {
        return BPMeasurementEvent.builder().index(index).timestamp(time)
                .returnCode(ReturnCodeProvider.STANDARD_MEASUREMENT.get())
                .sys(sys).dias(dia).map((sys + 2 * dia) / 3).hr(60 + index % 20).measurementValid(valid).build();
    }

    /** {@code hours} hourly measurements from START; each hour's event comes from {@code event}. */
    public static List<RecordingEvent> hourly(int hours, IntFunction<RecordingEvent> event) {
        List<RecordingEvent> events = new ArrayList<>();
        // i runs from 0 to hours - 1 and is the hour offset from START, so zero hours gives an
        // empty list.
        for (int i = 0; i < hours; i++) {
            events.add(event.apply(i));
        }
        return events;
    }

    /** 24 valid hourly measurements: day values by day, night values by night. */
    public static List<RecordingEvent> dayNight(int daySys, int dayDia, int nightSys, int nightDia) {
        return hourly(24, i -> {
            LocalDateTime t = START.plusHours(i);
            // Matches the default sleep interval, 22:00 up to 06:00: from START at 10:00, offsets
            // 12 to 19 fall at night, which is 8 of the 24 events; events are numbered from 1.
            boolean night = t.getHour() >= 22 || t.getHour() < 6;
            return bp(i + 1, t, night ? nightSys : daySys, night ? nightDia : dayDia, true);
        });
    }

    public static Job job(List<? extends RecordingEvent> events) {
        PatientData patient = PatientData.builder().patientIdentifier("P-4711")
                .masterData(MasterData.builder().firstname("Erika").lastname("Mustermann").build())
                .vitalParameter(VitalParameter.builder().dateOfBirth(LocalDate.of(1970, 5, 1)).sex(Sex.FEMALE)
                        .weight(70).height(170).build())
                .build();
        // The random connection UUID and the random recording and job ids keep jobs from separate
        // calls apart; serial number SN0815 and the patient's names show up in report file names.
        Device device = Device.builder().serialNumber("SN0815").connectionUuid(UUID.randomUUID().toString())
                .deviceType(DeviceType.builder().deviceClass(DeviceClass.MOB).name(DeviceTypeName.MOB).build())
                .build();
        // importedAt lies one day after START, later than the last of dayNight's 24 hourly
        // measurements at START plus 23 hours.
        Recording recording = Recording.builder().id(UUID.randomUUID().toString())
                .events(ImmutableList.copyOf(events)).importedAt(START.plusDays(1)).device(device)
                .patientData(patient).build();
        // The default AbpmExamSettings give the sleep interval that the night test above mirrors;
        // source MANUAL and stage DEVICE_PREPARED are fixed.
        return Job.builder().id(UUID.randomUUID().toString()).jobSource(JobSource.MANUAL)
                .stage(JobStage.DEVICE_PREPARED).patientData(patient)
                .examSettings(AbpmExamSettings.builder().build()).recording(recording).build();
    }

    /** Stores the jobs in a new job deposit box at {@code box}, through the program's wiring under {@code home}. */
    public static void store(Path home, Path box, Job... jobs) throws Exception {
        // The program is created only to store the jobs, and try-with-resources closes it once
        // every job has been created.
        try (var writer = TestApplication.create(home)) {
            var repository = writer.get(JobRepository.class);
            // The box gets a random id and is initialised before the loop creates the jobs in it.
            repository.init(UUID.randomUUID().toString(), box);
            for (Job job : jobs) {
                repository.create(job);
            }
        }
    }
}
