/*
 * Flattens the events of a job's recording into a MeasurementTable. Each event is mapped by
 * FlatRecordingEventMapper, then copied through toBuilder to add the running index of valid
 * measurements and the limit flags the row mapper leaves unset.
 */
package de.fenbetia.desktopclient.core.report.jte.components.measurementtable;

import de.fenbetia.bplimits.BPLimitProvider;
import de.fenbetia.commons.ImmutableList;
import de.fenbetia.desktopclient.core.bplimits.BPLimitService;
import de.fenbetia.desktopclient.core.recording.Recording;
import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;
import de.fenbetia.desktopclient.core.recording.event.bp.BPMeasurementEvent;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Support class to map the events of a job's recording into a {@link MeasurementTable}.
 */
@Mapper
public abstract class MeasurementTableMapper {

    /**
     * The job's exam settings must be AbpmExamSettings; any other type fails the cast with
     * ClassCastException.
     */
    public MeasurementTable toReport(Job source) {
        return new MeasurementTable(
                mapList(source.getRecording().getEvents(), source.getRecording(), (AbpmExamSettings) source.getExamSettings()));
    }


    private ImmutableList<FlatRecordingEvent> mapList(List<? extends RecordingEvent> source, Recording recording, AbpmExamSettings examSettings) {
        // An AtomicInteger because the lambda can only capture effectively final variables; the
        // stream is sequential, so rows are numbered in event order.
        AtomicInteger activeMeasurementIndex = new AtomicInteger(0);
        return IntStream.range(0, source.size()).mapToObj(index -> {
                    RecordingEvent event = source.get(index);
                    FlatRecordingEvent mapped = map(event, recording, examSettings);
                    FlatRecordingEvent.FlatRecordingEventBuilder result = mapped.toBuilder();

                    // Counting starts at 1 and skips invalid rows: valid, invalid, valid events
                    // get 1, null, 2. Non-measurement events always have measurementValid false.
                    if (mapped.measurementValid()) {
                        result.activeMeasurementIndex(activeMeasurementIndex.incrementAndGet());
                    }

                    if (event instanceof BPMeasurementEvent bpMeasurementEvent) {
                        BPLimitProvider.Entry limits = lookupLimits(bpMeasurementEvent, recording, examSettings);
                        // Without limits for the timestamp both flags keep their default of false.
                        if (limits != null) {
                            result.sysAboveLimit(limits.sysAboveLimit(mapped.sys()));
                            result.diaAboveLimit(limits.diaAboveLimit(mapped.dia()));
                        }
                    }

                    return result.build();
                }
        ).collect(ImmutableList.collector());
    }

    private static BPLimitProvider.Entry lookupLimits(BPMeasurementEvent source, Recording recording, AbpmExamSettings examSettings) {
        var bpLimitService = new BPLimitService();
        return bpLimitService.get(recording, examSettings, source.getTimestamp());
    }

    public FlatRecordingEvent map(RecordingEvent source, Recording recording, AbpmExamSettings examSettings) {
        // The instanceof check matters because overloads are chosen by static type: passing the
        // RecordingEvent variable straight on would always take the general overload and drop the
        // blood pressure values.
        var bpMapper = Mappers.getMapper(FlatRecordingEventMapper.class);

        if (source instanceof BPMeasurementEvent bpMeasurementEvent) {
            return bpMapper.map(bpMeasurementEvent, recording, examSettings);
        }

        return bpMapper.map(source, recording, examSettings);
    }

}
