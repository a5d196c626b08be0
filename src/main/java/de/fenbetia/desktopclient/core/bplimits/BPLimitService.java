/*
 * Looks up blood pressure limits and classifies nocturnal dipping for a recording. get picks the
 * awake or asleep limit entry depending on whether a timestamp lies in the recording's first sleep
 * interval. For dipping, the BP measurement events are extracted and sorted and the night interval
 * is resolved. Only when valid day and night readings both exist are the day and night averages
 * turned into night/day ratios, rounded, and mapped to classifications from the ABPM thresholds.
 * All limit data comes from the single BPLimitProvider created in the constructor.
 */
package de.fenbetia.desktopclient.core.bplimits;

import de.fenbetia.bplimits.BPLimitProvider;
import de.fenbetia.bplimits.MathUtil;
import de.fenbetia.desktopclient.core.recording.IntervalSetting;
import de.fenbetia.desktopclient.core.recording.Recording;
import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;
import de.fenbetia.desktopclient.core.recording.event.bp.BPMeasurementEvent;
import de.fenbetia.desktopclient.job.RecordingIntervalSupport;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;

import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BPLimitService {

    /**
     * Ratios are rounded to three decimals before classification and before the percentage is
     * derived, e.g. 0.84615 becomes 0.846.
     */
    private final static int DECIMAL_PLACES_FOR_DIPPING_CLASSIFICATION = 3;

    /**
     * Instance field using getClass(), so subclasses log under their own class name.
     */
    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());
    private final BPLimitProvider bpLimitProvider;

    public BPLimitService() {
        // There is one provider per service instance; init() is called here once, and every other
        // method reads profiles from this instance.
        this.bpLimitProvider = new BPLimitProvider();
        bpLimitProvider.init();
    }

    /**
     * Gets the appropriate blood pressure limit entry for a given timestamp.
     * <p>
     * Determines whether the measurement occurred during sleep hours based on the
     * recording's first sleep interval and returns the corresponding limit entry.
     *
     * @param recording        the recording containing exam settings and sleep intervals
     * @param examSettings     the exam settings defining awake/sleep periods
     * @param timeOfMeasurement the timestamp to check against sleep interval
     * @return the appropriate BP limit entry (awake or asleep variant)
     */
    public BPLimitProvider.Entry get(Recording recording, AbpmExamSettings examSettings, LocalDateTime timeOfMeasurement) {
        BPLimitProvider.BPLimitProfile profile = bpLimitProvider.getProfile();
        boolean inSleep = getNight(recording, examSettings)
            .map(night -> night.isEventInSleepInterval(timeOfMeasurement))
            .orElse(false);
        // Any timestamp outside the first sleep interval, or without one, gets the awake entry.
        return inSleep ? profile.getAsleepEntry() : profile.getAwakeEntry();
    }

    /**
     * Calculates the systole and diastole dipping classification based on day and night BP averages.
     * <p>
     * Analyzes the recording to determine if there are valid measurements during both
     * day and night periods, then calculates the dipping ratio and returns the appropriate
     * classification with the average difference in percentage.
     *
     * @param recording    the recording containing BP measurement events
     * @param examSettings the exam settings defining sleep intervals
     * @return Optional containing the dipping classification, or empty if no valid data exists
     */
    public Optional<DippingClassificationRepresentation> determineSystoleDippingClassification(final Recording recording, final AbpmExamSettings examSettings) {
        Optional<DippingClassificationRepresentation> dippingClassificationRepresentation = Optional.empty();

        List<BPMeasurementEvent> sortedEvents = getSortedBPMeasurements(recording);
        // Empty when the night interval cannot be determined; the returned classification is then
        // empty too.
        Optional<IntervalSetting> night = getNight(recording, examSettings);

        // This check guards calculateDippingDayNightRatio, which throws when either side has no
        // valid measurement.
        var isValidData = night.isPresent() && hasAtLeastOneDayAndOneNightMeasurement(night.get(), sortedEvents);
        if (isValidData) {
            DippingDayNightRatio dayNightRation = calculateDippingDayNightRatio(sortedEvents, night.get());
            dippingClassificationRepresentation = getDippingClassificationRepresentation(dayNightRation);
        }
        return dippingClassificationRepresentation;
    }

    Optional<DippingClassificationRepresentation> getDippingClassificationRepresentation(final DippingDayNightRatio dayNightRatio) {
        // The thresholds come from the ABPM limit category; the cast requires that entry to be a
        // BPLimits instance, otherwise a ClassCastException is thrown.
        BPLimitProvider.DippingClassificationThresholds dippingClassification = ((BPLimitProvider.BPLimits) bpLimitProvider
            .getProfile()
            .getLimits()
            .get(BPLimitProvider.LIMIT_CATEGORY.ABPM))
            .dippingClassification();

        double roundedDayNightRatioSystole = MathUtil.round(dayNightRatio.systole(), DECIMAL_PLACES_FOR_DIPPING_CLASSIFICATION);
        BPLimitProvider.DippingClassification systoleClassification = dippingClassification.getClassification(roundedDayNightRatioSystole);
        double roundedDayNightRatioDiastole = MathUtil.round(dayNightRatio.diastole(), DECIMAL_PLACES_FOR_DIPPING_CLASSIFICATION);
        BPLimitProvider.DippingClassification diastoleClassification = dippingClassification.getClassification(roundedDayNightRatioDiastole);

        double oneHundredPercent = 100;
        // The diff is the night drop as a percentage of the day average: a ratio of 0.846 gives
        // 100 - 84.6 = about 15.4, and a night average above the day average gives a negative
        // value.
        double systoleAverageDiff = (oneHundredPercent - (roundedDayNightRatioSystole * oneHundredPercent));
        double diastoleAverageDiff = (oneHundredPercent - (roundedDayNightRatioDiastole * oneHundredPercent));

        Optional<DippingClassificationRepresentation> dippingClassificationRepresentation = Optional.of(new DippingClassificationRepresentation(
            systoleClassification,
            systoleAverageDiff,
            diastoleClassification,
            diastoleAverageDiff
        ));
        return dippingClassificationRepresentation;
    }

    private boolean hasAtLeastOneDayAndOneNightMeasurement(final IntervalSetting night, final List<BPMeasurementEvent> sortedEvents) {
        // Only measurements flagged valid count; each one is assigned to night if it falls in the
        // sleep interval, otherwise to day.
        boolean hasNightMeasurement = false;
        boolean hasDayMeasurement = false;
        for (var bpmMeasurementEvent : sortedEvents) {
            if (bpmMeasurementEvent.isMeasurementValid()) {
                var timeStamp = bpmMeasurementEvent.getTimestamp();
                if (night.isEventInSleepInterval(bpmMeasurementEvent)) {
                    hasNightMeasurement = true;
                } else {
                    hasDayMeasurement = true;
                }
            }
        }

        return hasDayMeasurement && hasNightMeasurement;
    }

    private DippingDayNightRatio calculateDippingDayNightRatio(final List<BPMeasurementEvent> sortedEvents, final IntervalSetting night) {
        // Invalid measurements are skipped, so the averages use only valid readings; sums and
        // counts are kept separately for day and night.
        Integer daySumSystole = 0;
        Integer daySumDiastole = 0;
        int nDayMeasurements = 0;
        Integer nightSumSystole = 0;
        Integer nightSumDiastole = 0;
        int nNightMeasurements = 0;
        for (var bpmMeasurementEvent : sortedEvents) {
            if (bpmMeasurementEvent.isMeasurementValid()) {
                var timeStamp = bpmMeasurementEvent.getTimestamp();
                if (night.isEventInSleepInterval(timeStamp)) {
                    nNightMeasurements++;
                    nightSumSystole += bpmMeasurementEvent.getSys();
                    nightSumDiastole += bpmMeasurementEvent.getDias();
                } else {
                    nDayMeasurements++;
                    daySumSystole += bpmMeasurementEvent.getSys();
                    daySumDiastole += bpmMeasurementEvent.getDias();
                }
            }
        }

        // Re-checked here so the method cannot divide by zero when it is called without the prior
        // validity check.
        if ((nDayMeasurements == 0) || (nNightMeasurements == 0)) {
            throw new RuntimeException("This methode needs at least one day and one night measurement");
        }

        double dayAverageSystole = (double) daySumSystole / nDayMeasurements;
        double dayAverageDiastole = (double) daySumDiastole / nDayMeasurements;
        double nightAverageSystole = (double) nightSumSystole / nNightMeasurements;
        double nightAverageDiastole = (double) nightSumDiastole / nNightMeasurements;

        // A zero day average would make the ratio infinite or NaN, so it is rejected with the same
        // exception.
        if ((Double.compare(dayAverageSystole, 0)) == 0 || (Double.compare(dayAverageDiastole, 0)) == 0) {
            throw new RuntimeException("This methode needs at least one day and one night measurement");
        }

        // The ratio is night over day, e.g. a night systole of 110 and a day systole of 130 give
        // about 0.846; values below 1 mean the pressure falls at night.
        double systoleDayNightRatio = nightAverageSystole / dayAverageSystole;
        double diastoleDayNightRatio = nightAverageDiastole / dayAverageDiastole;

        return new DippingDayNightRatio(systoleDayNightRatio, diastoleDayNightRatio);
    }

    Optional<IntervalSetting> getNight(final Recording recording, final AbpmExamSettings examSettings) {
        Optional<IntervalSetting> night = Optional.empty();
        try {
            // ofNullable maps a null interval to empty, and the catch below turns any exception
            // into a logged warning and an empty result instead of failing the classification.
            night = Optional.ofNullable(RecordingIntervalSupport.determineFirstSleepIntervalFromRecording(recording, examSettings));
        } catch (Exception e) {
            LOGGER.warn("Failed to determine night interval", e);
        }
        return night;
    }

    private List<BPMeasurementEvent> getSortedBPMeasurements(final Recording recording) {
        // Keeps only BP measurement events, sorted by timestamp; the dipping sums do not depend on
        // this order.
        return recording.getEvents().stream()
            .filter(BPMeasurementEvent.class::isInstance)
            .map(e -> (BPMeasurementEvent) e)
            .sorted(Comparator.comparing(RecordingEvent::getTimestamp))
            .toList();
    }

    /**
     * Night average divided by day average, for systole and diastole separately.
     */
    record DippingDayNightRatio(double systole, double diastole) {

    }

    /**
     * Classification and percentage drop for systole and diastole, as computed in
     * getDippingClassificationRepresentation.
     */
    public record DippingClassificationRepresentation(
        BPLimitProvider.DippingClassification systoleClassification,
        double systoleAverageDiff,
        BPLimitProvider.DippingClassification diastoleClassification,
        double diastoleAverageDiff
    ) {}
}
