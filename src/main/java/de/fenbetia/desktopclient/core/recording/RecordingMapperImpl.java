/*
 * Implements RecordingMapper by copying fields explicitly, and returns null for null input in both
 * directions. fromDC fills a Recording builder: the device goes through
 * AbpmDeviceInformationMapper together with the given device class, and the events go through the
 * interface's type-dispatching mapEvents. toDC creates an AbpmRecording and converts the events
 * back one at a time with the helper methods below, keeping each measurement's subtype.
 */
package de.fenbetia.desktopclient.core.recording;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.dc.bp.domain.AbpmRecording;
import de.fenbetia.dc.commons.api.domain.BPMeasurement;
import de.fenbetia.dc.commons.api.domain.RecordingEvent;
import de.fenbetia.desktopclient.core.device.DeviceClass;
import de.fenbetia.desktopclient.core.device.information.abpm.AbpmDeviceInformationMapper;
import de.fenbetia.desktopclient.core.recording.event.RecordingEventMapper;
import de.fenbetia.desktopclient.core.recording.event.bp.BPMeasurementEvent;
import de.fenbetia.desktopclient.core.recording.event.pwa.PwaMeasurementEvent;

import java.util.ArrayList;
import java.util.List;

import org.mapstruct.factory.Mappers;

public class RecordingMapperImpl implements RecordingMapper {

    /**
     * The event mapper comes from its INSTANCE constant and the device mapper from
     * Mappers.getMapper; both are fetched once for each mapper instance.
     */
    private final RecordingEventMapper recordingEventMapper = RecordingEventMapper.INSTANCE;
    private final AbpmDeviceInformationMapper abpmDeviceInformationMapper = Mappers.getMapper(AbpmDeviceInformationMapper.class);

    @Override
    public Recording fromDC(AbpmRecording source, DeviceClass deviceClass) {
        if (source == null) {
            return null;
        }

        Recording.RecordingBuilder recording = Recording.builder();

        // The device class comes from the caller, not from the source recording.
        recording.device(abpmDeviceInformationMapper.deviceFromDC(source.getDeviceInformation(), deviceClass));
        recording.events(mapEvents(source.getEvents()));
        recording.importedAt(source.getImportedAt());
        recording.importFinishedAt(source.getImportFinishedAt());
        // Goes through the interface's fromDC(String), so a null connection type stays null.
        recording.connectionType(fromDC(source.getConnectionType()));

        return recording.build();
    }

    @Override
    public AbpmRecording toDC(Recording source) {
        if (source == null) {
            return null;
        }

        AbpmRecording abpmRecording = new AbpmRecording();

        abpmRecording.setEvents(recordingEventImmutableListToRecordingEventList(source.getEvents()));
        abpmRecording.setImportedAt(source.getImportedAt());
        abpmRecording.setConnectionType(toDC(source.getConnectionType()));
        abpmRecording.setImportFinishedAt(source.getImportFinishedAt());

        return abpmRecording;
    }

    protected RecordingEvent recordingEventToRecordingEvent(de.fenbetia.desktopclient.core.recording.event.RecordingEvent recordingEvent) {
        if (recordingEvent == null) {
            return null;
        }

        RecordingEvent target = new RecordingEvent();
        // A measurement goes back as a BPMeasurement with its values, and a PWA measurement also
        // with its pulse wave data, as fromDC dispatches them.
        if (recordingEvent instanceof BPMeasurementEvent bpMeasurementEvent) {
            BPMeasurement measurement = new BPMeasurement();
            measurement.setSys(bpMeasurementEvent.getSys());
            measurement.setDias(bpMeasurementEvent.getDias());
            measurement.setMap(bpMeasurementEvent.getMap());
            measurement.setHr(bpMeasurementEvent.getHr());
            if (bpMeasurementEvent instanceof PwaMeasurementEvent pwaMeasurementEvent) {
                BPMeasurement.PWA pwa = new BPMeasurement.PWA();
                pwa.setPwaADC(pwaMeasurementEvent.getPwaADC());
                pwa.setBattery(pwaMeasurementEvent.getBattery());
                pwa.setAmp(pwaMeasurementEvent.getAmp());
                measurement.setPwa(pwa);
            }
            target = measurement;
        }

        // Every event gets return code, voltage, timestamp and index, with the return code
        // converted by the event mapper.
        target.setReturnCode(recordingEventMapper.toDC(recordingEvent.getReturnCode()));
        target.setVoltage(recordingEvent.getVoltage());
        target.setTimestamp(recordingEvent.getTimestamp());
        target.setIndex(recordingEvent.getIndex());

        return target;
    }

    protected List<RecordingEvent> recordingEventImmutableListToRecordingEventList(ImmutableList<de.fenbetia.desktopclient.core.recording.event.RecordingEvent> immutableList) {
        // A null list gives null, not an empty list.
        if (immutableList == null) {
            return null;
        }

        // Sized to the source and filled in order, so each position keeps its event; null elements
        // become null entries.
        List<RecordingEvent> list = new ArrayList<RecordingEvent>(immutableList.size());
        for (de.fenbetia.desktopclient.core.recording.event.RecordingEvent recordingEvent : immutableList) {
            list.add(recordingEventToRecordingEvent(recordingEvent));
        }

        return list;
    }
}
