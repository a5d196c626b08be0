/*
 * Computes, for one measured quantity at a time, the mean over all valid blood-pressure
 * measurements of a recording, split into the night interval and the rest of the day, plus
 * optional goals from a limit profile. Each public getter supplies a value extractor and, for
 * systole and diastole only, a goal extractor. All of them end in the three-argument
 * getAverageValues, which filters the events to valid measurements, asks getNightInterval for the
 * sleep period, and sums per period.
 */
package de.fenbetia.desktopclient.core.report.jte.components.averagevalues;

import de.fenbetia.bplimits.BPLimitProvider;
import de.fenbetia.bplimits.MathUtil;
import de.fenbetia.desktopclient.core.recording.IntervalSetting;
import de.fenbetia.desktopclient.core.recording.Recording;
import de.fenbetia.desktopclient.core.recording.event.bp.BPMeasurementEvent;
import de.fenbetia.desktopclient.job.RecordingIntervalSupport;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.function.ToIntFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider for average values.
 */
public class AverageValuesProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(AverageValuesProvider.class);

    /**
     * Each provider builds and initializes its own limit provider once. Its profile supplies the
     * all-time, awake and asleep goal entries.
     */
    private final BPLimitProvider limitProvider = new BPLimitProvider().init();
    private final AbpmExamSettings examSettings;

    public AverageValuesProvider(AbpmExamSettings examSettings) {
        this.examSettings = examSettings;
    }

    /**
     * Calculates the average systole values
     *
     * @param recording The recording.
     * @return The averages.
     */
    public AverageValues getSystoleAverages(Recording recording) {
        return getAverageValues(recording, BPMeasurementEvent::getSys, BPLimitProvider.Entry::sys);
    }

    /**
     * Calculates the average diastole values.
     *
     * @param recording The recording.
     * @return The averages.
     */
    public AverageValues getDiastoleAverages(Recording recording) {
        return getAverageValues(recording, BPMeasurementEvent::getDias, BPLimitProvider.Entry::dia);
    }

    /**
     * Calculates the average map values.
     *
     * @param recording The recording.
     * @return The averages.
     */
    public AverageValues getMapAverages(Recording recording) {
        return getAverageValues(recording, BPMeasurementEvent::getMap);
    }

    /**
     * Calculates the average heart rate values.
     *
     * @param recording The recording.
     * @return The averages.
     */
    public AverageValues getHrAverages(Recording recording) {
        return getAverageValues(recording, BPMeasurementEvent::getHr);
    }

    /**
     * Calculates the average pulse pressure values.
     *
     * @param recording The recording.
     * @return The averages.
     */
    public AverageValues getPulsePressureAverages(Recording recording) {
        // Pulse pressure is derived per measurement, e.g. 130 over 85 gives 45, and it has no
        // goal.
        return getAverageValues(recording, m -> m.getSys() - m.getDias());
    }

    /**
     * Retrieves all average values for a measurement value.
     *
     * @param recording      The recording to use.
     * @param valueExtractor The value extractor from the measurement.
     * @return The determined averages.
     */
    AverageValues getAverageValues(Recording recording, ToIntFunction<BPMeasurementEvent> valueExtractor) {
        // Passing null for the limit extractor leaves all three goals null.
        return getAverageValues(recording, valueExtractor, null);
    }

    /**
     * Retrieves all average values for a measurement value.
     *
     * @param recording      The recording to use.
     * @param valueExtractor The value extractor from the measurement.
     * @param limitExtractor The goal extractor from a limit entry, or null for no goals.
     * @return The determined averages.
     */
    AverageValues getAverageValues(Recording recording, ToIntFunction<BPMeasurementEvent> valueExtractor, ToIntFunction<BPLimitProvider.Entry> limitExtractor) {

        // Only events that are BPMeasurementEvent instances and report a valid measurement are
        // averaged.
        List<BPMeasurementEvent> measurements = getValidMeasurements(getAllMeasurements(recording));

        Optional<IntervalSetting> nightInterval = getNightInterval(recording);

        // Sums are long so that adding many int values cannot overflow before division.
        long totalSum = 0, totalCount = 0;
        long daySum = 0, dayCount = 0;
        long nightSum = 0, nightCount = 0;

        // Without a night interval every measurement counts as day, so the night average stays
        // null while the all-day and day averages are still filled.
        for (BPMeasurementEvent measurement : measurements) {
            int value = valueExtractor.applyAsInt(measurement);
            LocalDateTime timeStamp = measurement.getTimestamp();
            // Each measurement goes into exactly one of night or day by its timestamp, and
            // always into the total, so totalCount equals dayCount plus nightCount.
            if (nightInterval.isPresent() && nightInterval.get().isEventInSleepInterval(timeStamp)) {
                nightSum += value;
                nightCount++;
            } else {
                daySum += value;
                dayCount++;
            }

            totalSum += value;
            totalCount++;
        }

        Integer totalAverage = null;
        // A period with no measurements keeps a null average, which the panel renders as "-". For
        // example, day readings of 120, 130 and 140 give daySum 390 and dayCount 3 for
        // MathUtil.divide.
        if (totalCount > 0) totalAverage = MathUtil.divide(totalSum, totalCount);

        Integer dayAverage = null;
        if (dayCount > 0) dayAverage = MathUtil.divide(daySum, dayCount);

        Integer nightAverage = null;
        if (nightCount > 0) nightAverage = MathUtil.divide(nightSum, nightCount);

        Integer totalGoal = null;
        Integer dayGoal = null;
        Integer nightGoal = null;
        // Goals do not depend on the recording: the same profile entries are read on every call,
        // with the all-period goal taken from the all-time entry.
        if (limitExtractor != null) {
            totalGoal = limitExtractor.applyAsInt(limitProvider.getProfile().getAllTimeEntry());
            dayGoal = limitExtractor.applyAsInt(limitProvider.getProfile().getAwakeEntry());
            nightGoal = limitExtractor.applyAsInt(limitProvider.getProfile().getAsleepEntry());
        }

        return new AverageValues(totalAverage, totalGoal, dayAverage, dayGoal, nightAverage, nightGoal);
    }

    private List<BPMeasurementEvent> getValidMeasurements(List<BPMeasurementEvent> measurements) {
        return measurements.stream().filter(BPMeasurementEvent::isMeasurementValid).toList();
    }

    private List<BPMeasurementEvent> getAllMeasurements(Recording recording) {
        return recording.getEvents().stream()
                .filter(BPMeasurementEvent.class::isInstance)
                .map(BPMeasurementEvent.class::cast)
                .toList();
    }

    /**
     * Returns the first sleep interval found for the recording under this provider's exam
     * settings. A null result or any exception gives an empty Optional, and exceptions are logged
     * as a warning so averaging can continue. Being protected, it can be overridden to supply
     * another interval.
     */
    protected Optional<IntervalSetting> getNightInterval(Recording recording) {
        Optional<IntervalSetting> interval = Optional.empty();

        try {
            var intervalSetting = RecordingIntervalSupport.determineFirstSleepIntervalFromRecording(recording, examSettings);
            interval = Optional.ofNullable(intervalSetting);
        } catch (Exception e) {
            LOGGER.warn("Failed to determine night interval", e);
        }

        return interval;
    }
}
