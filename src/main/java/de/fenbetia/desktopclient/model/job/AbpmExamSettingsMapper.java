/*
 * Converts between the app's ABPM exam settings and the blood-pressure device's protocol. toDC
 * turns the sleep start hour and sleep duration into four hourly intervals: three awake and one
 * asleep. It picks a protocol number from whether either phase has PWA enabled. fromDC reads those
 * intervals back by position, so it depends on the interval order that toDC writes. The static
 * helpers build one interval and step an hour back across midnight.
 */
package de.fenbetia.desktopclient.model.job;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.dc.bp.domain.AbpmDeviceInformation;
import de.fenbetia.dc.bp.domain.AbpmDeviceJobConfiguration;
import de.fenbetia.dc.bp.domain.Protocol;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.mapstruct.Mapper;

@Mapper
public interface AbpmExamSettingsMapper extends ExamSettingsMapper<AbpmExamSettings, AbpmDeviceJobConfiguration, AbpmDeviceInformation> {

    int TWENTY_THREE_O_CLOCK = 23;
    int MIDNIGHT = 0;
    int PWA_PROTOCOL_NUMBER = 11;
    int STANDARD_PROTOCOL_NUMBER = 1;
    int TWO_HOURS = 2;
    int ONE_HOUR = 1;
    /**
     * Converts an inclusive interval end hour into an exclusive one.
     */
    int ADD_ONE_HOUR_TO_END = 1;

    @Override
    default Class<AbpmExamSettings> getSupportedExamSettingsType() {
        return AbpmExamSettings.class;
    }

    @Override
    default JobType getSupportedJobType() {
        return JobType.ABPM;
    }

    @Override
    default AbpmDeviceJobConfiguration toDC(Job job, AbpmExamSettings examSettings) {
        var configuration = new AbpmDeviceJobConfiguration();
        var abpmDeviceProtocol = new Protocol();
        var firstSleepPhase = examSettings.firstAsleepPhase();
        var firstAwakePhase = examSettings.firstAwakePhase();
        // PWA on either phase switches the whole protocol to PWA_PROTOCOL_NUMBER. Each interval's
        // PWA rate is still set separately below.
        if (firstSleepPhase.getPwaEnabled() || firstAwakePhase.getPwaEnabled()) {
            abpmDeviceProtocol.setProtocolNumber(PWA_PROTOCOL_NUMBER);
        } else {
            abpmDeviceProtocol.setProtocolNumber(STANDARD_PROTOCOL_NUMBER);
        }
        abpmDeviceProtocol.setShowFiguresAfterMeasurement(examSettings.isShowFiguresAfterMeasurement());

        // The awake day begins when sleep ends. For example, sleep starting at 22 for 8 hours
        // gives floorMod(30, 24) = 6. toHours drops partial hours.
        var dayStartHour = Math.floorMod(
                examSettings.getStartOfFirstSleepIntervalHour() + firstSleepPhase.getDuration().toHours(), 24);
        // The first two awake hours each get a one-hour interval, 6..6 and 7..7 in the example;
        // start and end hours are both inclusive.
        var awakeInterval1 = createIntervalBuilder(dayStartHour, dayStartHour, firstAwakePhase.getMeasurementsPerHour(),
                firstAwakePhase.getBuzzer(), firstAwakePhase.getPwaEnabled());
        var awakeInterval2 = createIntervalBuilder(Math.floorMod(dayStartHour + 1, 24), Math.floorMod(dayStartHour + 1, 24),
                firstAwakePhase.getMeasurementsPerHour(), firstAwakePhase.getBuzzer(),
                firstAwakePhase.getPwaEnabled());
        // The awake day ends the hour before sleep starts, so in the example the third awake
        // interval runs 8..21.
        var dayEndHour = examSettings.getStartOfFirstSleepIntervalHour();
        var awakeInterval3 = createIntervalBuilder(Math.floorMod(dayStartHour + 2, 24), previousHour(dayEndHour), firstAwakePhase.getMeasurementsPerHour(),
                firstAwakePhase.getBuzzer(), firstAwakePhase.getPwaEnabled());
        // Sleep runs from dayEndHour to the hour before the day starts, 22..5 in the example.
        // previousHour turns a day start of 0 into a sleep end of 23.
        var sleepInterval = createIntervalBuilder(dayEndHour, previousHour(dayStartHour),
                firstSleepPhase.getMeasurementsPerHour(), firstSleepPhase.getBuzzer(),
                firstSleepPhase.getPwaEnabled());
        // The order awake, awake, awake, sleep matters, because fromDC reads index 0 as awake and
        // index 3 as asleep.
        List<de.fenbetia.dc.bp.domain.Protocol.Interval> intervals = new ArrayList<>();
        intervals.add(awakeInterval1.build());
        intervals.add(awakeInterval2.build());
        intervals.add(awakeInterval3.build());
        intervals.add(sleepInterval.build());
        abpmDeviceProtocol.setIntervals(intervals);
        configuration.setProtocol(abpmDeviceProtocol);
        configuration.setIdentifier(job.getId());
        return configuration;
    }

    @Override
    default AbpmExamSettings fromDC(AbpmDeviceInformation deviceInformation) {
        var protocol = deviceInformation.getProtocol();
        var defaults = AbpmExamSettings.builder()
                                                  .build();
        // A device with no intervals yields the default phases; only the show-figures flag is
        // copied over.
        if (protocol.getIntervals().isEmpty()) {
            return defaults.toBuilder()
                           .showFiguresAfterMeasurement(protocol.isShowFiguresAfterMeasurement())
                           .build();
        } else {
            // Relies on the order toDC writes; a non-empty list with fewer than four intervals
            // throws IndexOutOfBoundsException.
            var asleep = protocol.getIntervals().get(3);
            var awake = protocol.getIntervals().get(0);

            // Inclusive end plus one, minus start, wrapped to a day: start 22 and end 5 give
            // floorMod(-16, 24) = 8 hours, the duration toDC started from.
            var sleepDuration = Duration.ofHours(
                    Math.floorMod(asleep.getEndHour() + ADD_ONE_HOUR_TO_END - asleep.getStartHour(), 24));

            return defaults.toBuilder()
                           .showFiguresAfterMeasurement(protocol.isShowFiguresAfterMeasurement())
                           .startOfFirstSleepIntervalHour(asleep.getStartHour())
                           .phases(ImmutableList.of(
                                   mapIntervalToExamPhase(asleep, defaults.firstAsleepPhase())
                                           .toBuilder()
                                           .duration(sleepDuration)
                                           .build(),
                                   mapIntervalToExamPhase(awake, defaults.firstAwakePhase())))
                           .build();
        }
    }

    /**
     * Copies buzzer and rate onto a copy of base and keeps base's other fields. PWA counts as
     * enabled whenever the interval has any PWA measurements, the inverse of
     * createIntervalBuilder.
     */
    private static AbpmExamSettings.AbpmExamPhase mapIntervalToExamPhase(Protocol.Interval interval,
            AbpmExamSettings.AbpmExamPhase base) {
        return base.toBuilder()
                   .buzzer(interval.getBuzzer())
                   .pwaEnabled(interval.getPwaMeasurementsPerHour() > 0)
                   .measurementsPerHour(interval.getMeasurementsPerHour())
                   .build();
    }

    /**
     * Returns an unbuilt builder. The PWA rate is the full measurement rate when pwa is true and 0
     * otherwise, so frequency 4 with pwa gives 4 PWA measurements per hour.
     */
    private static Protocol.IntervalBuilder createIntervalBuilder(int startHour, int endHour, int frequency,
            boolean buzzer, boolean pwa) {
        return Protocol.IntervalBuilder.builder()
                                       .startHour(startHour)
                                       .endHour(endHour)
                                       .measurementsPerHour(frequency)
                                       .pwaMeasurementsPerHour(pwa ? frequency : 0)
                                       .buzzer(buzzer);
    }

    /**
     * Steps one hour back on a 24-hour clock: 6 gives 5, and 0 gives 23.
     */
    private static int previousHour(int hour) {
        return hour == MIDNIGHT ? TWENTY_THREE_O_CLOCK : hour - 1;
    }
}
