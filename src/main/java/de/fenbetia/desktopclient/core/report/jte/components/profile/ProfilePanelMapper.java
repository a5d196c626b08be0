/*
 * Builds the blood pressure profile chart for a report from the first 24 hours of valid
 * measurements in a job's recording. toReport gathers those events and turns each into a point.
 * When a first sleep interval can be found from the recording and exam settings, it adds that
 * night plus systolic and diastolic limit lines. These lines step between the asleep and awake
 * entries of the BP limit profile. Without valid events, dates stay null and every list stays
 * empty.
 */
package de.fenbetia.desktopclient.core.report.jte.components.profile;

import de.fenbetia.bplimits.BPLimitProvider;
import de.fenbetia.commons.ImmutableList;
import de.fenbetia.desktopclient.core.recording.IntervalSetting;
import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;
import de.fenbetia.desktopclient.core.recording.event.bp.BPMeasurementEvent;
import de.fenbetia.desktopclient.job.RecordingIntervalSupport;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.mapstruct.Mapper;

@Mapper
public interface ProfilePanelMapper {
    /**
     * Window length in hours, counted from the first valid event.
     */
    public static final int FIRST_TWENTY_FOUR = 24;

    default ProfilePanel toReport(Job job) {
        String startDate = null;
        String endDate = null;
        ImmutableList<ProfilePoint> points = ImmutableList.of();
        ImmutableList<ProfileNight> nights = ImmutableList.of();
        ImmutableList<ProfileLimitPoint> limitSys = ImmutableList.of();
        ImmutableList<ProfileLimitPoint> limitDia = ImmutableList.of();

        // Holds valid BP measurements sorted by time that fall within 24 hours of the first one.
        List<BPMeasurementEvent> sorted24hEvents = getSortedFirst24hEvents(job);

        if (!sorted24hEvents.isEmpty()) {
            // The dates use LocalDateTime.toString() text, the same form used as x in the limit
            // points.
            startDate = sorted24hEvents.getFirst().getTimestamp().toString();
            endDate = sorted24hEvents.getLast().getTimestamp().toString();
            points = sorted24hEvents.stream()
                    .map(e -> new ProfilePoint(e.getTimestamp(), e.getSys(), e.getDias(), e.getMap(), e.getHr()))
                    .collect(ImmutableList.collector());
            // The exam settings are cast to AbpmExamSettings, so other settings types throw
            // ClassCastException here. A null or undeterminable interval leaves the nights and
            // limits empty.
            AbpmExamSettings examSettings = (AbpmExamSettings) job.getExamSettings();
            IntervalSetting intervalSetting;
            try {
                intervalSetting = RecordingIntervalSupport.determineFirstSleepIntervalFromRecording(job.getRecording(), examSettings);
            } catch (RuntimeException e) {
                intervalSetting = null;
            }
            if (intervalSetting != null) {
                nights = ImmutableList.of(new ProfileNight(intervalSetting.getToSleepTime(), intervalSetting.getToAwakeTime()));
                Pair<ImmutableList<ProfileLimitPoint>, ImmutableList<ProfileLimitPoint>> limitSysAndDia = determineLimits(sorted24hEvents, intervalSetting);
                limitSys = limitSysAndDia.getLeft();
                limitDia = limitSysAndDia.getRight();
            }
        }

        return new ProfilePanel(startDate, endDate, points, nights, limitSys, limitDia);
    }

    /**
     * Each limit line gets a start point, one point for each sleep or wake transition lying
     * strictly between the first and last event, and an end point, in insertion order. The caller
     * guarantees a non-empty list, because getFirst would throw on an empty one.
     */
    private Pair<ImmutableList<ProfileLimitPoint>, ImmutableList<ProfileLimitPoint>> determineLimits(List<BPMeasurementEvent> sorted24hEvents, IntervalSetting intervalSetting) {
        // A fresh provider is initialised on every call, and only its asleep and awake entries are
        // read.
        BPLimitProvider limitProvider = new BPLimitProvider().init();
        BPLimitProvider.Entry asleepEntry = limitProvider.getProfile().getAsleepEntry();
        BPLimitProvider.Entry awakeEntry = limitProvider.getProfile().getAwakeEntry();
        List<ProfileLimitPoint> limitSys = new ArrayList<>();
        List<ProfileLimitPoint> limitDia = new ArrayList<>();

        // The starting phase depends only on whether the first event falls in the sleep interval.
        boolean measurementStartsInSleepInterval = intervalSetting.isEventInSleepInterval(sorted24hEvents.getFirst());
        LocalDateTime startDate = sorted24hEvents.getFirst().getTimestamp();
        String startDateAsString = startDate.toString();
        LocalDateTime endDate = sorted24hEvents.getLast().getTimestamp();
        String endDateAsString = endDate.toString();

        if (measurementStartsInSleepInterval) {
            limitSys.add(new ProfileLimitPoint(startDateAsString, asleepEntry.sys()));
            limitDia.add(new ProfileLimitPoint(startDateAsString, asleepEntry.dia()));

            // The end value follows the last transition added in code order. If neither transition
            // lies inside the window it stays on the asleep values.
            Integer endValueSys = asleepEntry.sys();
            Integer endValueDia = asleepEntry.dia();

            // The comparisons are strict, so a transition exactly at the first or last event adds
            // no point. Example: first event 23:30 inside sleep 22:00–06:00, last event 21:00 the
            // next day. The 06:00 wake point is added, 22:00 lies before the start and is skipped,
            // and the line ends on awake values.
            if (intervalSetting.getToAwakeTime().isAfter(startDate) && intervalSetting.getToAwakeTime().isBefore(endDate)) {
                endValueSys = awakeEntry.sys();
                endValueDia = awakeEntry.dia();
                limitSys.add(new ProfileLimitPoint(intervalSetting.getToAwakeTime().toString(), awakeEntry.sys()));
                limitDia.add(new ProfileLimitPoint(intervalSetting.getToAwakeTime().toString(), awakeEntry.dia()));
            }

            if (intervalSetting.getToSleepTime().isAfter(startDate) && intervalSetting.getToSleepTime().isBefore(endDate)) {
                endValueSys = asleepEntry.sys();
                endValueDia = asleepEntry.dia();
                limitSys.add(new ProfileLimitPoint(intervalSetting.getToSleepTime().toString(), asleepEntry.sys()));
                limitDia.add(new ProfileLimitPoint(intervalSetting.getToSleepTime().toString(), asleepEntry.dia()));
            }

            limitSys.add(new ProfileLimitPoint(endDateAsString, endValueSys));
            limitDia.add(new ProfileLimitPoint(endDateAsString, endValueDia));
        } else {
            // When the recording starts awake, the line ends on the values of the last event's phase. First event
            // 08:00, sleep 22:00–06:00 and last event 07:45 the next day give 08:00 awake, 22:00
            // asleep, 06:00 awake, 07:45 awake.
            limitSys.add(new ProfileLimitPoint(startDateAsString, awakeEntry.sys()));
            limitDia.add(new ProfileLimitPoint(startDateAsString, awakeEntry.dia()));

            if (intervalSetting.getToSleepTime().isAfter(startDate) && intervalSetting.getToSleepTime().isBefore(endDate)) {
                limitSys.add(new ProfileLimitPoint(intervalSetting.getToSleepTime().toString(), asleepEntry.sys()));
                limitDia.add(new ProfileLimitPoint(intervalSetting.getToSleepTime().toString(), asleepEntry.dia()));
            }

            if (intervalSetting.getToAwakeTime().isAfter(startDate) && intervalSetting.getToAwakeTime().isBefore(endDate)) {
                limitSys.add(new ProfileLimitPoint(intervalSetting.getToAwakeTime().toString(), awakeEntry.sys()));
                limitDia.add(new ProfileLimitPoint(intervalSetting.getToAwakeTime().toString(), awakeEntry.dia()));
            }

            boolean measurementEndsInSleepInterval = intervalSetting.isEventInSleepInterval(sorted24hEvents.getLast());
            limitSys.add(new ProfileLimitPoint(endDateAsString, measurementEndsInSleepInterval ? asleepEntry.sys() : awakeEntry.sys()));
            limitDia.add(new ProfileLimitPoint(endDateAsString, measurementEndsInSleepInterval ? asleepEntry.dia() : awakeEntry.dia()));
        }

        // Every add is paired, so both lists share the same length and x positions.
        return Pair.of(ImmutableList.copyOf(limitSys), ImmutableList.copyOf(limitDia));
    }

    /**
     * As a default method this is callable on any implementation, unlike determineLimits. It
     * returns a mutable list that is empty when there are no valid BP events.
     */
    default List<BPMeasurementEvent> getSortedFirst24hEvents(Job job) {
        List<BPMeasurementEvent> sorted24hEvents = new ArrayList<>();
        List<BPMeasurementEvent> sortedAllEvents = job.getRecording().getEvents().stream()
                .filter(e -> e instanceof BPMeasurementEvent)
                .map(e -> (BPMeasurementEvent) e)
                .filter(BPMeasurementEvent::isMeasurementValid)
                .sorted(Comparator.comparing(RecordingEvent::getTimestamp))
                .toList();

        if (!sortedAllEvents.isEmpty()) {
            LocalDateTime startDate = sortedAllEvents.getFirst().getTimestamp();
            // The window end is exclusive: with a first event at 10:00, an event at 09:59 the next
            // day is kept but one at 10:00 is dropped.
            LocalDateTime lastCountedDate = startDate.plusHours(FIRST_TWENTY_FOUR);

            sortedAllEvents.stream()
                    .filter(e -> e.getTimestamp().isBefore(lastCountedDate))
                    .forEach(sorted24hEvents::add);
        }

        return sorted24hEvents;
    }
}
