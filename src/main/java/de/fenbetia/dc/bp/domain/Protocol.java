/*
 * The measurement protocol of an ABPM device: its number (1 standard, 11 with pulse wave analysis),
 * whether values are shown after a measurement, and up to four intervals of the day, each with
 * inclusive start and end hour, measurements and PWA measurements per hour and the buzzer.
 */
package de.fenbetia.dc.bp.domain;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Protocol {

    private int protocolNumber;
    private boolean showFiguresAfterMeasurement;
    private List<Interval> intervals = new ArrayList<>();

    @Getter
    @Setter
    public static class Interval {
        private int startHour;
        private int endHour;
        private int measurementsPerHour;
        private int pwaMeasurementsPerHour;
        @Getter(AccessLevel.NONE)
        private boolean buzzer;

        public boolean getBuzzer() {
            return buzzer;
        }
    }

    public static class IntervalBuilder {
        private final Interval interval = new Interval();

        public static IntervalBuilder builder() {
            return new IntervalBuilder();
        }

        public IntervalBuilder startHour(int startHour) {
            interval.startHour = startHour;
            return this;
        }

        public IntervalBuilder endHour(int endHour) {
            interval.endHour = endHour;
            return this;
        }

        public IntervalBuilder measurementsPerHour(int measurementsPerHour) {
            interval.measurementsPerHour = measurementsPerHour;
            return this;
        }

        public IntervalBuilder pwaMeasurementsPerHour(int pwaMeasurementsPerHour) {
            interval.pwaMeasurementsPerHour = pwaMeasurementsPerHour;
            return this;
        }

        public IntervalBuilder buzzer(boolean buzzer) {
            interval.buzzer = buzzer;
            return this;
        }

        public Interval build() {
            return interval;
        }
    }
}
