/*
 * Builds FlatRecordingEvent rows field by field with the Lombok builder, calling the inherited
 * helpers for formatting, pulse pressure, night and comment; a null event yields null.
 */
package de.fenbetia.desktopclient.core.report.jte.components.measurementtable;

import de.fenbetia.desktopclient.core.recording.Recording;
import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;
import de.fenbetia.desktopclient.core.recording.event.bp.BPMeasurementEvent;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

@Singleton
@Named
public class FlatRecordingEventMapperImpl extends FlatRecordingEventMapper {

    @Override
    public FlatRecordingEvent map(BPMeasurementEvent source, Recording recording, AbpmExamSettings examSettings) {
        if (source == null) {
            return null;
        }

        FlatRecordingEvent.FlatRecordingEventBuilder flatRecordingEvent = FlatRecordingEvent.builder();

        flatRecordingEvent.eventIndex(source.getIndex());
        flatRecordingEvent.date(DateFormattingHelper.formatDate(source.getTimestamp()));
        flatRecordingEvent.time(DateFormattingHelper.formatTime(source.getTimestamp()));
        flatRecordingEvent.dia(source.getDias());
        flatRecordingEvent.pp(calculatePp(source));
        // Each call repeats the sleep interval lookup, so a table of n events runs it n times.
        flatRecordingEvent.night(lookupNight(source, recording, examSettings));
        flatRecordingEvent.comment(addComment(source));
        // The matching-name fields are copied last; activeMeasurementIndex and the limit flags are
        // never set here and keep their builder defaults of null and false.
        flatRecordingEvent.sys(source.getSys());
        flatRecordingEvent.map(source.getMap());
        flatRecordingEvent.hr(source.getHr());
        flatRecordingEvent.measurementValid(source.isMeasurementValid());

        return flatRecordingEvent.build();
    }

    @Override
    public FlatRecordingEvent map(RecordingEvent source, Recording recording, AbpmExamSettings examSettings) {
        if (source == null) {
            return null;
        }

        FlatRecordingEvent.FlatRecordingEventBuilder flatRecordingEvent = FlatRecordingEvent.builder();

        flatRecordingEvent.eventIndex(source.getIndex());
        flatRecordingEvent.date(DateFormattingHelper.formatDate(source.getTimestamp()));
        flatRecordingEvent.time(DateFormattingHelper.formatTime(source.getTimestamp()));
        // Only index, timestamp, night and comment are filled; every measurement value stays null
        // and measurementValid stays false.
        flatRecordingEvent.night(lookupNight(source, recording, examSettings));
        flatRecordingEvent.comment(addComment(source));

        return flatRecordingEvent.build();
    }
}
