/*
 * Declares the conversions between AbpmRecording and Recording, with deviceInformation mapped to
 * device and the connection type carried as an enum name string. Events are dispatched by their
 * runtime type so that BPMeasurement entries reach their own mapping. RecordingMapperImpl
 * implements the abstract methods and relies on these default helpers.
 */
package de.fenbetia.desktopclient.core.recording;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.dc.bp.domain.AbpmRecording;
import de.fenbetia.dc.commons.api.domain.BPMeasurement;
import de.fenbetia.dc.commons.api.domain.RecordingEvent;
import de.fenbetia.desktopclient.core.device.DeviceClass;
import de.fenbetia.desktopclient.core.device.information.abpm.AbpmDeviceInformationMapper;
import de.fenbetia.desktopclient.core.recording.event.RecordingEventMapper;

import java.util.List;

import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(uses = {RecordingEventMapper.class, AbpmDeviceInformationMapper.class})
public interface RecordingMapper {

    @Mapping(source = "deviceInformation", target = "device")
    Recording fromDC(AbpmRecording source, @Context DeviceClass deviceClass);

    default ImmutableList<de.fenbetia.desktopclient.core.recording.event.RecordingEvent> mapEvents(List<RecordingEvent> events) {
        // The pattern switch sends a BPMeasurement to its own fromDC overload and every other
        // event to the general one. A null element makes the switch throw NullPointerException,
        // and so does a null list.
        return events.stream().map(event -> {
            return switch (event) {
                case BPMeasurement bpMeasurement -> RecordingEventMapper.INSTANCE.fromDC(bpMeasurement);
                default -> RecordingEventMapper.INSTANCE.fromDC(event);
            };
        }).collect(ImmutableList.collector());
    }

    AbpmRecording toDC(Recording source);

    default InterfaceType fromDC(String source) {
        if (source == null) {
            return null;
        }

        // valueOf needs the exact constant name: "USB" works, while "usb" throws
        // IllegalArgumentException.
        return InterfaceType.valueOf(source);
    }

    default String toDC(InterfaceType value) {
        if (value == null) {
            return null;
        }

        // Gives the constant name, e.g. BT becomes "BT", which fromDC(String) reads back.
        return value.toString();
    }
}
