/*
 * Checks the rules behind the ABPM report panels, using the view that JobReportViews builds from a
 * job. It covers averages and their goal marks, dipping classes, limit flags, the profile's limit
 * line, and the day/night split, including how a day-night button event shifts it. It also covers
 * the fallback when the exam settings have no sleep phase. Each case builds hourly events with
 * AbpmJobs and reads one panel of the resulting view. Every expected number follows from the event
 * values given here and the default sleep interval from 22:00 to 06:00.
 */
package de.fenbetia.desktopclient.core.report.jte.abpm;

import static de.fenbetia.desktopclient.core.report.AbpmJobs.START;
import static de.fenbetia.desktopclient.core.report.AbpmJobs.bp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;
import de.fenbetia.desktopclient.core.recording.event.ReturnCodeProvider;
import de.fenbetia.desktopclient.core.report.AbpmJobs;
import de.fenbetia.desktopclient.core.report.jte.components.averagevalues.AverageValuesRow;
import de.fenbetia.desktopclient.core.report.jte.components.classification.ClassificationCounts;
import de.fenbetia.desktopclient.core.report.jte.components.averagevalues.PeriodAverage;
import de.fenbetia.desktopclient.core.report.jte.components.dipping.DippingCategory;
import de.fenbetia.desktopclient.core.report.jte.components.dipping.DippingValue;
import de.fenbetia.desktopclient.core.report.jte.components.measurement.MeasurementCounts;
import de.fenbetia.desktopclient.core.report.jte.components.measurementtable.FlatRecordingEvent;
import de.fenbetia.desktopclient.core.report.jte.components.profile.ProfileLimitPoint;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;
import de.fenbetia.desktopclient.model.job.exam.ExamPhaseType;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReportPanelRulesTest {

    /**
     * orElseThrow fails the test when JobReportViews.of gives no view for the job.
     */
    private static JobReportView view(List<RecordingEvent> events) {
        return JobReportViews.of(AbpmJobs.job(events)).orElseThrow();
    }

    private static boolean night(LocalDateTime time) {
        // Mirrors the default sleep interval: from 22:00 up to, but not including, 06:00.
        return time.getHour() >= 22 || time.getHour() < 6;
    }

    /**
     * Hourly from 10:00: by day 135/85 and 134/84 in turn, by night 120/70 and 119/69; each
     * period's mean lies half way between and so rounds up onto its goal. An invalid reading of
     * 250/150 after the first one is left out.
     */
    private static List<RecordingEvent> atTheLimits() {
        List<RecordingEvent> events = new ArrayList<>(AbpmJobs.hourly(24, i -> {
            LocalDateTime t = START.plusHours(i);
            // below alternates between 0 and 1, so consecutive hours switch between the goal value
            // and one below it.
            int below = i % 2;
            return night(t) ? bp(i + 2, t, 120 - below, 70 - below, true) : bp(i + 2, t, 135 - below, 85 - below, true);
        }));
        // Inserted at position 1, between the 10:00 and 11:00 readings, and marked invalid; the
        // hourly events are numbered from 2 to leave index 1 for it.
        events.add(1, bp(1, START.plusMinutes(30), 250, 150, false));
        return events;
    }

    @Test
    void averagesRoundHalfUpOverTheValidMeasurementsAndMarkValuesFromTheirGoal() {
        List<AverageValuesRow> rows = view(atTheLimits()).averageValuesPanel().rows();
        // The five rows come in this fixed order: row 0 is systole, row 1 diastole and row 4 pulse
        // pressure.
        assertEquals(List.of("Systole", "Diastole", "MAP", "Heart rate", "Pulse pressure"), rows.stream().map(AverageValuesRow::label).toList());
        // Systole: 16 day readings average 134.5, which rounds to 135, and 8 night readings
        // average 119.5, which rounds to 120; all 24 give (16 × 134.5 + 8 × 119.5) / 24 = 129.5,
        // which rounds to 130. Each mean lands on its goal, the second value, and is marked true.
        assertEquals(List.of(new PeriodAverage(130, 130, true), new PeriodAverage(135, 135, true), new PeriodAverage(120, 120, true)),
                List.of(rows.get(0).all(), rows.get(0).day(), rows.get(0).night()));
        // Diastole follows the same pattern: 84.5 rounds to 85, 69.5 to 70, and (1352 + 556) / 24
        // = 79.5 rounds to 80.
        assertEquals(List.of(new PeriodAverage(80, 80, true), new PeriodAverage(85, 85, true), new PeriodAverage(70, 70, true)),
                List.of(rows.get(1).all(), rows.get(1).day(), rows.get(1).night()));
        // Every reading here has a pulse pressure of exactly 50, and this row has no goal, so the
        // goal is null and the mark is false.
        assertEquals(new PeriodAverage(50, null, false), rows.get(4).all());
    }

    @Test
    void dippingClassesFollowTheNightToDayRatio() {
        record Case(int night, String percent, DippingCategory category) {
        }
        // Day systole is 100, so the percent is 100 minus the night value; the cases show where
        // the classes meet: -1 is INVERSE, 0 and 9 are NON, 10 and 20 are NORMAL, and 21 is
        // EXTREME.
        for (var c : List.of(new Case(101, "-1.0", DippingCategory.INVERSE), new Case(100, "0.0", DippingCategory.NON),
                new Case(91, "9.0", DippingCategory.NON), new Case(90, "10.0", DippingCategory.NORMAL),
                new Case(80, "20.0", DippingCategory.NORMAL), new Case(79, "21.0", DippingCategory.EXTREME))) {
            DippingValue systole = view(AbpmJobs.dayNight(100, 80, c.night(), 72)).dippingPanel().systole();
            assertEquals(List.of(c.percent(), c.category()), List.of(systole.percent(), systole.category()), "night " + c.night());
        }
        // Diastole uses the same ratio: (80 - 72) / 80 is 10 percent, which is NORMAL.
        DippingValue diastole = view(AbpmJobs.dayNight(100, 80, 90, 72)).dippingPanel().diastole();
        assertEquals(List.of("10.0", DippingCategory.NORMAL), List.of(diastole.percent(), diastole.category()));

        // Twelve readings from 10:00 end at 21:00, all by day, so with no night values the percent
        // is a dash and the category is null.
        DippingValue dayOnly = view(AbpmJobs.hourly(12, i -> bp(i + 1, START.plusHours(i), 130, 80, true))).dippingPanel().systole();
        assertEquals("-", dayOnly.percent());
        assertNull(dayOnly.category());
    }

    @Test
    void readingsFromTheLimitOfTheirPeriodOnAreAboveItAndTheLimitLineStepsWithTheNight() {
        var view = view(atTheLimits());
        // Rows 11 to 14 are the 20:00 to 23:00 readings, because the invalid 10:30 reading takes
        // row 1 of the table.
        List<List<Object>> flags = view.measurementTable().events().subList(11, 15).stream()
                .map(e -> List.<Object>of(e.time(), e.sys(), e.night(), e.sysAboveLimit(), e.diaAboveLimit())).toList();
        // A reading equal to its period's limit counts as above it: 135/85 by day and 120/70 by
        // night are flagged, while readings one below are not.
        assertEquals(List.of(List.of("20:00", 135, false, true, true), List.of("21:00", 134, false, false, false),
                List.of("22:00", 120, true, true, true), List.of("23:00", 119, true, false, false)), flags);

        // The limit line has a point where each period starts and one at the last reading, 09:00
        // the next morning; it steps from 135 to 120 at 22:00 and back to 135 at 06:00.
        assertEquals(List.of(new ProfileLimitPoint("2024-03-04T10:00", 135), new ProfileLimitPoint("2024-03-04T22:00", 120),
                new ProfileLimitPoint("2024-03-05T06:00", 135), new ProfileLimitPoint("2024-03-05T09:00", 135)), view.profile().limitSys());
        assertEquals(List.of(85, 70, 85, 85), view.profile().limitDia().stream().map(ProfileLimitPoint::y).toList());
    }

    @Test
    void theLimitLineEndsOnTheLimitOfThePeriodOfTheLastReading() {
        // Seven readings from 23:00 to 05:00 lie within one night, so the line has only a start
        // and an end point, both at the night limit of 120.
        var nightOnly = view(AbpmJobs.hourly(7, i -> bp(i + 1, START.withHour(23).plusHours(i), 120, 70, true))).profile();
        assertEquals(List.of(new ProfileLimitPoint("2024-03-04T23:00", 120), new ProfileLimitPoint("2024-03-05T05:00", 120)), nightOnly.limitSys());
        assertEquals(List.of(70, 70), nightOnly.limitDia().stream().map(ProfileLimitPoint::y).toList());

        // Fourteen readings from 10:00 run to 23:00; the line steps down to the night limit at
        // 22:00 and ends on it at the last reading.
        var intoTheNight = view(AbpmJobs.hourly(14, i -> bp(i + 1, START.plusHours(i), 130, 80, true))).profile();
        assertEquals(List.of(new ProfileLimitPoint("2024-03-04T10:00", 135), new ProfileLimitPoint("2024-03-04T22:00", 120),
                new ProfileLimitPoint("2024-03-04T23:00", 120)), intoTheNight.limitSys());
    }

    @Test
    void dayAndNightAreSplitByTheSleepIntervalAsTheDayNightButtonMovesIt() {
        // The reading at offset 17, which is 03:00, is invalid; indices start at 2 to leave 1 for
        // the button event.
        List<RecordingEvent> events = new ArrayList<>(AbpmJobs.hourly(24, i -> bp(i + 2, START.plusHours(i), 130, 80, i != 17)));
        // A day-night button press at 20:30 is inserted at position 11, right after the 20:00
        // reading, and night then starts there instead of at 22:00.
        events.add(11, RecordingEvent.builder().index(1).timestamp(START.withHour(20).withMinute(30))
                .returnCode(ReturnCodeProvider.DAY_NIGHT_BUTTON_PRESSED_INSIDE_OF_EXPECTED_TIMEFRAME.get()).build());
        var panel = view(events).measurementPanel();
        // Night now holds the nine readings from 21:00 to 05:00, including the invalid 03:00 one,
        // so 8 of 9 is 89 percent; day keeps the other 15, all valid. The button event is not
        // counted as a measurement, and 23 valid of 24 rounds to 96.
        assertEquals(List.of(new MeasurementCounts(24, 23, 96), new MeasurementCounts(15, 15, 100), new MeasurementCounts(9, 8, 89)),
                List.of(panel.all(), panel.day(), panel.night()));

        var table = view(events).measurementTable().events();
        // The button event gets its own 20:30 row in the table; 05:00 is the last night reading
        // and 06:00 is day again.
        assertEquals(List.of("20:00", "20:30", "21:00", "05:00", "06:00"),
                List.of(10, 11, 12, 20, 21).stream().map(table::get).map(FlatRecordingEvent::time).toList());
        assertEquals(List.of(false, true, true, false), List.of(table.get(10).night(), table.get(12).night(), table.get(20).night(), table.get(21).night()));
    }

    @Test
    void withoutASleepIntervalEveryValidReadingCountsAsDay() {
        // A single 24-hour AWAKE phase leaves no sleep interval in the settings.
        var awakeOnly = AbpmExamSettings.builder().phases(ImmutableList.of(AbpmExamSettings.AbpmExamPhase.builder()
                .phaseType(ExamPhaseType.AWAKE).duration(Duration.ofHours(24)).measurementsPerHour(4).build())).build();
        var view = JobReportViews.of(AbpmJobs.job(AbpmJobs.dayNight(140, 90, 120, 70)).with(b -> b.examSettings(awakeOnly))).orElseThrow();
        AverageValuesRow systole = view.averageValuesPanel().rows().get(0);
        // All 24 readings count as day: (16 × 140 + 8 × 120) / 24 = 133.3, shown as 133 for all
        // and for day, with night empty. The goals stay at 130, 135 and 120, and only all is
        // marked, since 133 reaches 130 but not 135.
        assertEquals(List.of(new PeriodAverage(133, 130, true), new PeriodAverage(133, 135, false), new PeriodAverage(null, 120, false)),
                List.of(systole.all(), systole.day(), systole.night()));
        // The day counts take in the 16 readings of 140 and the 8 of 120 against the limit of 135,
        // and the night counts stay at zero.
        assertEquals(List.of(new ClassificationCounts(135, 16, 8), new ClassificationCounts(120, 0, 0)),
                List.of(view.classificationPanel().sys().day(), view.classificationPanel().sys().night()));
    }
}
