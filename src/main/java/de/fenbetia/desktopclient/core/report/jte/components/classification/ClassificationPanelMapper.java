/*
 * Sorts a job's valid blood-pressure measurements into day and night by the recording's first
 * sleep interval. For systole and diastole separately, it counts how many lie above that period's
 * limit and how many do not. Limits and displayed goals come from the awake and asleep entries of
 * a freshly initialized limit profile, and there is no all-day series.
 */
package de.fenbetia.desktopclient.core.report.jte.components.classification;

import de.fenbetia.bplimits.BPLimitProvider;
import de.fenbetia.desktopclient.core.recording.IntervalSetting;
import de.fenbetia.desktopclient.core.recording.Recording;
import de.fenbetia.desktopclient.core.recording.event.bp.BPMeasurementEvent;
import de.fenbetia.desktopclient.job.RecordingIntervalSupport;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.mapstruct.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapper from recording data to a classification panel.
 */
@Mapper
public interface ClassificationPanelMapper {
    Logger LOGGER = LoggerFactory.getLogger(ClassificationPanelMapper.class);

    default ClassificationPanel toReport(Job job) {
        Recording recording = job.getRecording();

        BPLimitProvider.BPLimitProfile profile = new BPLimitProvider().init().getProfile();
        BPLimitProvider.Entry day = profile.getAwakeEntry();
        BPLimitProvider.Entry night = profile.getAsleepEntry();

        List<BPMeasurementEvent> measurements = recording.getEvents().stream()
                .filter(BPMeasurementEvent.class::isInstance)
                .map(BPMeasurementEvent.class::cast)
                .filter(BPMeasurementEvent::isMeasurementValid)
                .toList();

        // The job's exam settings must be AbpmExamSettings, or the cast throws.
        Optional<IntervalSetting> interval = nightInterval(recording, (AbpmExamSettings) job.getExamSettings());

        // If no night interval is found, every measurement counts as day and the night counts are
        // zero, though the goals are still filled in.
        List<BPMeasurementEvent> dayMeasurements = interval.map(i -> measurements.stream().filter(m -> !i.isEventInSleepInterval(m)).toList()).orElse(measurements);
        List<BPMeasurementEvent> nightMeasurements = interval.map(i -> measurements.stream().filter(i::isEventInSleepInterval).toList()).orElse(List.of());

        return new ClassificationPanel(
                new ClassificationSeries(counts(dayMeasurements, day.sys(), m -> day.sysAboveLimit(m.getSys())), counts(nightMeasurements, night.sys(), m -> night.sysAboveLimit(m.getSys()))),
                new ClassificationSeries(counts(dayMeasurements, day.dia(), m -> day.diaAboveLimit(m.getDias())), counts(nightMeasurements, night.dia(), m -> night.diaAboveLimit(m.getDias())))
        );
    }

    /**
     * Inside is the remainder, e.g. 20 day readings with 5 above the limit give outside 5 and
     * inside 15.
     */
    private static ClassificationCounts counts(List<BPMeasurementEvent> measurements, int goal, Predicate<BPMeasurementEvent> outside) {
        int outsideCount = (int) measurements.stream().filter(outside).count();
        return new ClassificationCounts(goal, outsideCount, measurements.size() - outsideCount);
    }

    /**
     * A null interval or any exception yields an empty Optional, with exceptions logged as
     * warnings so the panel can still be built.
     */
    private static Optional<IntervalSetting> nightInterval(Recording recording, AbpmExamSettings examSettings) {
        try {
            return Optional.ofNullable(RecordingIntervalSupport.determineFirstSleepIntervalFromRecording(recording, examSettings));
        } catch (Exception e) {
            LOGGER.warn("Failed to determine night interval", e);
            return Optional.empty();
        }
    }
}
