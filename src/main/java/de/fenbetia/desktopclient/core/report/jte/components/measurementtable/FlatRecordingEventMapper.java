/*
 * Turns recording events into FlatRecordingEvent rows, with one overload for blood pressure
 * measurements and one for any other event. Both share the date, time, night and comment
 * conversions, which MapStruct selects through the qualifiedByName names, while the recording and
 * exam settings are passed as context for the night lookup. The three ignored fields, the active
 * index and both limit flags, are filled in afterwards by MeasurementTableMapper through
 * toBuilder.
 */
package de.fenbetia.desktopclient.core.report.jte.components.measurementtable;

import de.fenbetia.desktopclient.core.device.manager.DeviceManager;
import de.fenbetia.desktopclient.core.recording.IntervalSetting;
import de.fenbetia.desktopclient.core.recording.Recording;
import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;
import de.fenbetia.desktopclient.core.recording.event.ReturnCodeProvider;
import de.fenbetia.desktopclient.core.recording.event.bp.BPMeasurementEvent;
import de.fenbetia.desktopclient.core.report.jte.support.DatePipe;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.job.RecordingIntervalSupport;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;

/**
 * Mapper to map single recording events (see {@link de.fenbetia.desktopclient.core.recording.event})
 * to {@link FlatRecordingEvent}.
 */
@Mapper(componentModel = "jakarta", uses = FlatRecordingEventMapper.DateFormattingHelper.class)
public abstract class FlatRecordingEventMapper {

    /**
     * Return codes of ordinary measurements; events carrying one of these get no comment, so the
     * table only shows text for other events.
     */
    private static final Set<Integer> SUPPRESSED_COMMENT_EVENTS =
            new HashSet<>(List.of(ReturnCodeProvider.STANDARD_MEASUREMENT.get().getCode(),
                    ReturnCodeProvider.STANDARD_PWA_MEASUREMENT.get().getCode()));

    /**
     * Fields whose names match, such as sys, map, hr and measurementValid, are copied implicitly;
     * dia comes from dias and pp is derived.
     */
    @Mappings(value = {
            @Mapping(target = "eventIndex", source = "index"),
            @Mapping(target = "date", source = "timestamp", qualifiedByName = "formatDate"),
            @Mapping(target = "time", source = "timestamp", qualifiedByName = "formatTime"),
            @Mapping(target = "dia", source = "dias"),
            @Mapping(target = "pp", source = "event", qualifiedByName = "calculatePp"),
            @Mapping(target = "night", source = "event", qualifiedByName = "lookupNight"),
            @Mapping(target = "comment", source = "event", qualifiedByName = "addComment"),
            @Mapping(target = "activeMeasurementIndex", ignore = true),
            @Mapping(target = "sysAboveLimit", ignore = true),
            @Mapping(target = "diaAboveLimit", ignore = true)
    })
    public abstract FlatRecordingEvent map(BPMeasurementEvent event, @Context Recording recording, @Context AbpmExamSettings examSettings);

    /**
     * All value fields are ignored, so sys through pp stay null and measurementValid stays false,
     * which later keeps these rows out of the active measurement count.
     */
    @Mappings(value = {
            @Mapping(target = "eventIndex", source = "index"),
            @Mapping(target = "date", source = "timestamp", qualifiedByName = "formatDate"),
            @Mapping(target = "time", source = "timestamp", qualifiedByName = "formatTime"),
            @Mapping(target = "night", source = "event", qualifiedByName = "lookupNight"),
            @Mapping(target = "comment", source = "event", qualifiedByName = "addComment"),
            @Mapping(target = "sys", ignore = true),
            @Mapping(target = "dia", ignore = true),
            @Mapping(target = "map", ignore = true),
            @Mapping(target = "hr", ignore = true),
            @Mapping(target = "pp", ignore = true),
            @Mapping(target = "measurementValid", ignore = true),
            @Mapping(target = "activeMeasurementIndex", ignore = true),
            @Mapping(target = "sysAboveLimit", ignore = true),
            @Mapping(target = "diaAboveLimit", ignore = true)
    })
    public abstract FlatRecordingEvent map(RecordingEvent event, @Context Recording recording, @Context AbpmExamSettings examSettings);

    @Named("calculatePp")
    protected Integer calculatePp(BPMeasurementEvent source) {
        // Pulse pressure is sys minus dias, e.g. 120 and 80 give 40; a missing value on either
        // side yields null instead of an unboxing failure.
        if (source.getSys() == null || source.getDias() == null)
            return null;
        return source.getSys() - source.getDias();
    }

    @Named("addComment")
    protected String addComment(RecordingEvent source) {
        // Any return code outside the suppressed set gets its localised text from DeviceManager;
        // standard measurements leave the comment null.
        if (!SUPPRESSED_COMMENT_EVENTS.contains(source.getReturnCode().getCode())) {
            return DeviceManager.getLocalisationForReturnCode(source.getReturnCode());
        }
        return null;
    }

    @Named(value = "lookupNight")
    public boolean lookupNight(RecordingEvent source, @Context Recording recording, @Context AbpmExamSettings examSettings) {
        // The first sleep interval is worked out again for every event; the event counts as night
        // when its timestamp lies within it.
        // Without a determinable sleep interval the event does not count as night.
        IntervalSetting intervalSetting;
        try {
            intervalSetting = RecordingIntervalSupport.determineFirstSleepIntervalFromRecording(recording, examSettings);
        } catch (RuntimeException e) {
            return false;
        }
        return intervalSetting != null && intervalSetting.isEventInSleepInterval(source.getTimestamp());
    }

    public static class DateFormattingHelper {
        @Named("formatDate")
        public static String formatDate(LocalDateTime source) {
            return source != null ? DatePipe.Pattern.MEASUREMENT_DATE.format(source) : null;
        }

        /**
         * Shares the formatDate qualifier with the LocalDateTime variant, so MapStruct picks the
         * overload by the source property type; each formatter returns null for null input.
         */
        @Named("formatDate")
        public static String formatDate(LocalDate source) {
            return source != null ? DatePipe.Pattern.MEASUREMENT_DATE.format(source) : null;
        }

        @Named("formatTime")
        public static String formatTime(LocalDateTime source) {
            // The pattern itself goes through I18n, so a translation can change the time layout.
            return source != null ? DateTimeFormatter.ofPattern(I18n.$("HH:mm")).format(source) : null;
        }

        @Named("formatDuration")
        public static String formatDuration(Duration source) {
            // Zero padding is on, so with the untranslated pattern 90 minutes (5,400,000 ms)
            // becomes "01 h 30 min".
            return source != null ? DurationFormatUtils.formatDuration(source.toMillis(), I18n.$("HH 'h' mm 'min'"), true) : null;
        }
    }
}
