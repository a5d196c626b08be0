/*
 * Computes night (sleep) intervals of a recording from the exam protocol and adjusts them to
 * recorded day/night button events. determineFirstSleepIntervalFromRecording drives the flow: it
 * derives the protocol sleep and wake hours and builds one protocol night interval per day. These
 * intervals cover the recording with a day of margin on each side. It then moves their transitions
 * to the button presses and returns the first interval that ends after the first event. The other
 * helpers are standalone duration conversions.
 */
package de.fenbetia.desktopclient.job;

import de.fenbetia.desktopclient.core.recording.IntervalSetting;
import de.fenbetia.desktopclient.core.recording.Recording;
import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Generic support methods and constants for interval calculations.
 */
public class RecordingIntervalSupport {

    /**
     * Index of the first awake interval.
     */
    public static final int AWAKE_INTERVAL_INDEX = 0;

    /**
     * Index of the first sleep interval.
     */
    public static final int SLEEP_INTERVAL_INDEX = 3;

    /**
     * Number of minutes in one day.
     */
    public static final int MINUTES_OF_ONE_DAY = 24 * 60;

    /**
     * Number of hours in one day.
     */
    public static final int HOURS_IN_A_DAY = 24;

    /**
     * Number of milliseconds in one hour.
     */
    public static final int MILLI_SECONDS_IN_HOUR = 3600000;

    /**
     * Number of hours that will be subtracted from end hour, because end hour belongs to the ending phase. If not
     * subtracted end hour will be also in the beginning phase.
     */
    private static final int MINUS_ONE_HOUR_BECAUSE_END_HOUR_BELONGS_TO_ENDING_PHASE = 1;

    /**
     * valid button codes relevant for daytime and nighttime
     */
    private static final Set<Integer> VALID_DAY_NIGHT_BUTTON_CODES = Set.of(123, 253);

    /**
     * Determines the duration between the start and the end of a sleep interval, wrapping around midnight if the end
     * is not after the start.
     */
    public static Duration getSleepIntervalDuration(final LocalTime start, final LocalTime end) {
        int durationAsInt;
        // Equal times fall to the else branch and yield a full day of 1440 minutes.
        if (end.isAfter(start)) {
            durationAsInt = (int) Math.abs(start.until(end, ChronoUnit.MINUTES));
        } else {
            // Wraps over midnight; for example, start 22:00 and end 06:00 gives until = -960
            // minutes, and 1440 - 960 = 480 minutes, which is 8 hours.
            durationAsInt = MINUTES_OF_ONE_DAY - (int) Math.abs(start.until(end, ChronoUnit.MINUTES));
        }

        return Duration.of(durationAsInt, ChronoUnit.MINUTES);
    }

    /**
     * Determines the first sleep interval from start time and duration, based on all recording and button events.
     */
    public static IntervalSetting determineFirstSleepIntervalFromRecording(Recording recording,
                                                                  AbpmExamSettings abpmExamSettings)
            throws NoSuchElementException {

        // toHoursPart keeps only the hours within a day and drops minutes, so a 7h30m phase counts
        // as 7 and a 24h phase as 0.
        final int asleepDurationHours =
                abpmExamSettings.firstAsleepPhase().getDuration().toHoursPart();

        // floorMod keeps the wake hour in 0..23; for example, sleep start 22 plus 8 hours gives 30
        // mod 24 = 6.
        final int protocolAwakeHour = Math.floorMod(abpmExamSettings.getStartOfFirstSleepIntervalHour() +
                                                    asleepDurationHours, HOURS_IN_A_DAY);

        // The events list is assumed ordered and non-empty; an empty list makes get throw
        // IndexOutOfBoundsException before any interval is built.
        final LocalDateTime firstEventTimeStamp = recording.getEvents().get(0).getTimestamp();
        final LocalDateTime lastEventTimeStamp = recording.getEvents().get(recording.getEvents().size() - 1).getTimestamp();

        // calculate protocol nightIntervalList in intervals
        List<IntervalSetting> nightIntervalList =
                getPotentialProtocolNightIntervalsForTimePeriod(firstEventTimeStamp, lastEventTimeStamp,
                        abpmExamSettings.getStartOfFirstSleepIntervalHour(), protocolAwakeHour);
        // adjust night interval list start and end times on recorded button-events.
        nightIntervalList = adjustProtocolNightIntervalsByButtonPresses(nightIntervalList, recording);

        // Skips intervals that end before the recording starts, such as the margin interval on the
        // day before. orElseThrow raises NoSuchElementException when none remain.
        return nightIntervalList.stream().filter(interval -> interval.getToAwakeInterval().getTimestamp().isAfter(firstEventTimeStamp))
                .findFirst().orElseThrow();
    }

    /**
     * Converter milliseconds to hours as long value.
     */
    public static long convertMillisToHours(long durationInMilli) {
        BigDecimal durationInMilliBD = BigDecimal.valueOf(durationInMilli);
        // Rounds half up to whole hours: 5,400,000 ms (1.5 h) gives 2, and 5,399,999 ms gives 1.
        BigDecimal hoursBD = durationInMilliBD.divide(BigDecimal.valueOf(MILLI_SECONDS_IN_HOUR), 0, RoundingMode.HALF_UP);
        return hoursBD.longValue();
    }

    /**
     * Calculates the potential protocol night intervals for the given period, based on the sleep start and end hour.
     * The intervals start one day before the period start and end one day after the period end.
     */
    public static List<IntervalSetting> getPotentialProtocolNightIntervalsForTimePeriod(LocalDateTime periodStart,
                                                                                        LocalDateTime periodEnd,
                                                                                        int sleepStartHour,
                                                                                        int sleepEndHour) {
        final List<IntervalSetting> protocolIntervalList = new ArrayList<>();

        // One day of margin on each side makes sure night intervals that begin before the first
        // event or end after the last are still generated.
        final LocalDate minusOneDay = periodStart.toLocalDate().minusDays(1);
        final LocalDate plusOneDay = periodEnd.toLocalDate().plusDays(1);

        // Equal hours give 0, which becomes 24, so the interval spans a whole day; start 22 and
        // end 6 gives -16 + 24 = 8.
        int sleepDuration = sleepEndHour - sleepStartHour;
        if (sleepDuration <= 0) sleepDuration += HOURS_IN_A_DAY;

        // condition: once the currentstart is greater than the end, we have found all periods
        final LocalDateTime end = plusOneDay.atTime(sleepEndHour, 0);
        // For a period on days D to D+1 with hours 22 and 6, the starts are D-1 22:00, D 22:00 and
        // D+1 22:00. D+2 22:00 is not before the limit of D+2 06:00, so the loop stops there.
        for (LocalDateTime currentStart = minusOneDay.atTime(sleepStartHour, 0);
             currentStart.isBefore(end);
             currentStart = currentStart.plusDays(1)) {

            IntervalSetting sleepInterval = IntervalSetting.ofProtocol(currentStart, currentStart.plusHours(sleepDuration));
            protocolIntervalList.add(sleepInterval);
        }

        return protocolIntervalList;
    }

    /**
     * Moves the start and end times of the protocol night intervals according to the day/night button presses,
     * latest button press first.
     */
    public static List<IntervalSetting> adjustProtocolNightIntervalsByButtonPresses(List<IntervalSetting> inIntervals, Recording recording) {
        // Copied because the adjustment replaces elements in place with set, which must not touch
        // the caller's list.
        final List<IntervalSetting> resultIntervals = new ArrayList<>(inIntervals);

        final List<RecordingEvent> dayNightButtonEventList = getDayNightButtonEventsFromRecording(recording);
        // The presses are applied latest first, and each one sees the intervals as already changed
        // by later presses. Since only PROTOCOL-sourced sleep starts are moved, the order decides
        // which press a transition ends up with.
        dayNightButtonEventList.stream()
                .sorted(Comparator.comparing(RecordingEvent::getTimestamp).reversed())
                .forEach(buttonPressEvent -> moveForwardFirstNightIntervalTransitionAfterButtonPressEvent(buttonPressEvent, resultIntervals));

        return resultIntervals;
    }


    private static void moveForwardFirstNightIntervalTransitionAfterButtonPressEvent(final RecordingEvent buttonPressEvent,
                                                                                     final List<IntervalSetting> nightIntervals) {
        // The intervals are scanned in list order, which is chronological as built by
        // getPotentialProtocolNightIntervalsForTimePeriod; a press after every interval changes
        // nothing.
        for (int idx = 0; idx < nightIntervals.size(); idx++) {
            final IntervalSetting interval = nightIntervals.get(idx);
            if (interval.getToSleepInterval().getTimestamp().isAfter(buttonPressEvent.getTimestamp())) {
                // the first night interval starting after the button press takes it as its start,
                // unless that start does no longer come from the protocol.
                if (interval.getToSleepInterval().getSource() == IntervalSetting.IntervalTransition.SOURCE.PROTOCOL) {
                    nightIntervals.set(idx, interval.toBuilder()
                            .toSleepInterval(interval.getToSleepInterval().update(buttonPressEvent.getTimestamp()))
                            .build());
                }
                return;
            }
            // Reached only when the sleep start is not after the press, so the press lies inside
            // this interval, before its wake-up.
            if (interval.getToAwakeInterval().getTimestamp().isAfter(buttonPressEvent.getTimestamp())) {
                // the button press lies within this night interval, so it ends the sleep phase.
                nightIntervals.set(idx, interval.toBuilder()
                        .toAwakeInterval(interval.getToAwakeInterval().update(buttonPressEvent.getTimestamp()))
                        .build());
                return;
            }
        }
    }

    private static List<RecordingEvent> getDayNightButtonEventsFromRecording(final Recording recording) {
        // Keeps only events whose return code is in VALID_DAY_NIGHT_BUTTON_CODES; toList returns
        // an unmodifiable list, which is only read and sorted into a new stream.
        return recording.getEvents().stream()
                .filter(e -> VALID_DAY_NIGHT_BUTTON_CODES.contains(e.getReturnCode().getCode())).toList();

    }
}
